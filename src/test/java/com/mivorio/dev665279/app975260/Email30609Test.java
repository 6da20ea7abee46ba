/*
 * Checks that Email30609.runIntent starts a SENDTO activity whose mailto data, recipient list,
 * subject and text all come from the Email30609 string resources.
 */
package com.mivorio.dev665279.app975260;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Email30609Test {
    @Test
    public void runIntentStartsAnEmailWithTheThreeStrings() {
        Application app = RuntimeEnvironment.getApplication();
        // runIntent takes a Context and starts the activity itself; the shadow application records
        // it, and getNextStartedActivity returns it.
        new Email30609().runIntent(app);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, intent.getAction());
        assertEquals("mailto:" + app.getString(R.string.Email30609_address), intent.getDataString());
        // EXTRA_EMAIL holds a one-element array with the same address as the mailto URI.
        assertArrayEquals(new String[] {app.getString(R.string.Email30609_address)}, intent.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(app.getString(R.string.Email30609_subject), intent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(app.getString(R.string.Email30609_text), intent.getStringExtra(Intent.EXTRA_TEXT));
    }
}
