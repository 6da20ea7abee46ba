package com.mivorio.dev665279.app975260;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.widget.ListView;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import stubs.RadioServer;

/** Every station screen the manifest declares opens from the home screen and lists its playlist. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StationScreensTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> stations() throws Exception {
        List<Object[]> stations = new ArrayList<Object[]>();
        Matcher m = Pattern.compile("android:name=\"\\.(Radio\\d{6})\"")
                .matcher(new String(Files.readAllBytes(Paths.get("src/main/AndroidManifest.xml")), "UTF-8"));
        while (m.find()) {
            stations.add(new Object[] {m.group(1)});
        }
        return stations;
    }

    private final String station;

    public StationScreensTest(String station) {
        this.station = station;
    }

    @Before
    public void startRadioServer() throws Exception {
        RadioServer.start(8765);
    }

    @After
    public void stopRadioServer() {
        RadioServer.stop();
    }

    @Test
    public void opensFromTheHomeScreenAndListsItsPlaylist() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        int titleId = app.getResources().getIdentifier(station + "_activity_title", "string", app.getPackageName());
        ListView list = (ListView) Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            if (app.getString(titleId).equals(list.getItemAtPosition(i))) {
                list.performItemClick(null, i, i);
            }
        }
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(getClass().getPackage().getName() + "." + station, started.getComponent().getClassName());

        Intent bind = new Intent(app, AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                Robolectric.buildService(AudioService.class, bind).create().get().onBind(bind));
        // The screen binds AudioCacheService with this intent; its other binds get AudioService.
        Intent cacheBind = new Intent(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheBind, new ComponentName(app, AudioCacheService.class),
                Robolectric.buildService(AudioCacheService.class, cacheBind).create().get().onBind(cacheBind));
        @SuppressWarnings("unchecked")
        Activity screen = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(started.getComponent().getClassName()), started).setup().get();
        // An expandable list comes from the station's PlaylistManager, through the radio server.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().endsWith("_PlaylistManager")) {
                @SuppressWarnings("unchecked")
                Class<? extends android.app.IntentService> manager = (Class<? extends android.app.IntentService>) Class.forName(intent.getComponent().getClassName());
                Robolectric.buildIntentService(manager, intent).create().handleIntent();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(app.getString(titleId), screen.getTitle().toString());
        String[] files = app.getResources().getStringArray(app.getResources().getIdentifier(station + "_track_files", "array", app.getPackageName()));
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        // Each playlist file entry of the stand-in names one stream, so the rows match the entries.
        assertEquals(files.length, recycler.getAdapter().getItemCount());
        assertEquals("Live", ((PlaylistAdapter) recycler.getAdapter()).getItem(0).title);

        // Share sends "Listening to ..." as text.
        Menu menu = new RoboMenu(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onOptionsItemSelected(menu.findItem(R.id.share));
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Listening to "));
    }
}
