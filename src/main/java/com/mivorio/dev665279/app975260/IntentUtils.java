/*
 * A static helper that fills in an email SENDTO intent and starts it from any context.
 */
package com.mivorio.dev665279.app975260;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Intent shortcuts shared by the app's actions.
 */
public class IntentUtils
{
/** Opens the user's email app with the address, subject and text filled in. */
public static void sendEmail(Context context, String address, String subject, String text)
{
    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + address));
    intent.putExtra(Intent.EXTRA_EMAIL, new String[] {address});
    intent.putExtra(Intent.EXTRA_SUBJECT, subject);
    intent.putExtra(Intent.EXTRA_TEXT, text);
    // NEW_TASK allows a context that is not an activity, such as the application, to start it.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    // With no app able to handle mailto:, startActivity throws ActivityNotFoundException.
    context.startActivity(intent);
}
}
