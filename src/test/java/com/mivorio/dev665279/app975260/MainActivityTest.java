package com.mivorio.dev665279.app975260;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.ListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Starts the app's home screen and chooses the item with the title; returns what it started. */
    private Intent chooseOnTheHomeScreen(int titleId) {
        ListView list = (ListView) Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.list);
        // The 76 station screens of the manifest, then the email action.
        assertEquals(77, list.getCount());
        for (int i = 0; i < list.getCount(); i++) {
            if (app.getString(titleId).equals(list.getItemAtPosition(i))) {
                list.performItemClick(null, i, i);
                return shadowOf(app).getNextStartedActivity();
            }
        }
        throw new AssertionError(app.getString(titleId) + " is not listed");
    }

    @Test
    public void homeScreenOpensTheStationChosen() {
        Intent intent = chooseOnTheHomeScreen(R.string.Radio257940_activity_title);
        assertEquals("com.mivorio.dev665279.app975260.Radio257940", intent.getComponent().getClassName());
    }

    @Test
    public void homeScreenRunsTheEmailAction() {
        Intent intent = chooseOnTheHomeScreen(R.string.Email30609_title);
        assertEquals(Intent.ACTION_SENDTO, intent.getAction());
        assertEquals(app.getString(R.string.Email30609_subject), intent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(app.getString(R.string.Email30609_text), intent.getStringExtra(Intent.EXTRA_TEXT));
    }
}
