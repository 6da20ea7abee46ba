/*
 * Reads an address, a subject and a body text from the application's string resources and passes
 * them with the context to IntentUtils.sendEmail.
 */
package com.mivorio.dev665279.app975260;

import android.content.Context;
import android.content.res.Resources;

public class Email30609
{
public void runIntent(Context context)
{
    Resources resources = context.getApplicationContext().getResources();

    IntentUtils.sendEmail(context,
        resources.getString(R.string.Email30609_address),
        resources.getString(R.string.Email30609_subject),
        resources.getString(R.string.Email30609_text)
     );
}
}
