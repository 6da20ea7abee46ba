package com.mivorio.dev665279.app975260;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.IntentService;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import stubs.RadioServer;

// SCRATCH (missingA): not to be committed
@RunWith(RobolectricTestRunner.class)
public class MissingAScratchTest {
    static boolean mine;
    @BeforeClass public static void up() throws Exception { try { RadioServer.start(8765); mine = true; } catch (java.net.BindException e) { } }
    @AfterClass public static void down() { if (mine) RadioServer.stop(); }

    static Object get(Object o, String f) throws Exception { Field x = o.getClass().getDeclaredField(f); x.setAccessible(true); return x.get(o); }
    static void set(Object o, String f, Object v) throws Exception { Field x = o.getClass().getDeclaredField(f); x.setAccessible(true); x.set(o, v); }

    private Activity open(String n) throws Exception {
        Class<? extends Activity> c = (Class<? extends Activity>) Class.forName("com.mivorio.dev665279.app975260.Radio" + n);
        android.app.Application app = RuntimeEnvironment.getApplication();
        android.app.Service svc = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new android.content.ComponentName(app, AudioService.class), svc.onBind(new Intent(app, AudioService.class)));
        Activity a = Robolectric.buildActivity(c).setup().get();
        RecyclerView rv = (RecyclerView) a.findViewById(R.id.recycler);
        for (int round = 0; round < 5 && (rv.getAdapter() == null || rv.getAdapter().getItemCount() == 0); round++) {
            Intent i;
            ShadowLooper.idleMainLooper();
            while ((i = shadowOf(app).getNextStartedService()) != null) {
                System.out.println("MA service " + i.getAction());
                if (i.getComponent() != null && i.getComponent().getClassName().endsWith("_PlaylistManager")) {
                    IntentService s = (IntentService) Robolectric.buildService((Class) Class.forName(i.getComponent().getClassName()), i).create().get();
                    Method m = s.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
                    m.setAccessible(true);
                    m.invoke(s, i);
                }
            }
            ShadowLooper.idleMainLooper();
        }
        int expected = a.getResources().getStringArray(a.getResources().getIdentifier("Radio" + n + "_track_files", "array", a.getPackageName())).length;
        System.out.println("MA Radio" + n + " rows=" + (rv.getAdapter() == null ? -1 : rv.getAdapter().getItemCount()) + " array=" + expected);
        assertEquals(expected, rv.getAdapter().getItemCount());
        rv.measure(0, 0); rv.layout(0, 0, 1000, 2000);
        System.out.println("MA children=" + rv.getChildCount());
        return a;
    }

    private void waitShowing(Activity a, String showingField) throws Exception {
        for (int k = 0; k < 200 && !(Boolean) get(a, showingField); k++) { Thread.sleep(25); ShadowLooper.idleMainLooper(); }
        assertTrue((Boolean) get(a, showingField));
    }

    /** props: ma.screen, ma.pending, ma.title, ma.shoutcast, ma.showing, ma.bad */
    @Test public void screen() throws Exception {
        String n = System.getProperty("ma.screen");
        String pending = System.getProperty("ma.pending"), title = System.getProperty("ma.title"), sc = System.getProperty("ma.shoutcast"), showing = System.getProperty("ma.showing"), bad = System.getProperty("ma.bad");
        Activity a = open(n);
        Playlist pl = (Playlist) get(a, "playlist");
        AudioItem live = pl.getItem(0);
        assertTrue(live.type.isLiveStream());
        // live stream through the StreamInfo callback helper
        set(a, pending, live);
        a.showDialog(3);
        waitShowing(a, showing);
        System.out.println("MA title=" + get(a, title) + " | shoutcast=" + get(a, sc));
        assertTrue(((String) get(a, title)).contains("The Stand-ins") || ((String) get(a, title)).contains("Quartet") || ((String) get(a, title)).contains("Silent"));
        assertTrue(((String) get(a, sc)).length() > 0);
        Dialog d = (Dialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        TextView tv = (TextView) d.findViewById(R.id.title_text);
        System.out.println("MA dialog title_text=" + (tv == null ? null : tv.getText()));
        assertNotNull(tv); assertEquals(get(a, title), tv.getText().toString());
        d.dismiss(); set(a, showing, false); ShadowLooper.idleMainLooper();
        // remote file through the track info callback helper (retriever shadow fails -> onError -> null info)
        AudioItem file = pl.getItem(1);
        set(a, pending, file);
        a.showDialog(3);
        waitShowing(a, showing);
        System.out.println("MA file title=" + get(a, title));
        assertEquals(file.title, get(a, title));
        d = (Dialog) org.robolectric.shadows.ShadowDialog.getLatestDialog(); d.dismiss(); set(a, showing, false); ShadowLooper.idleMainLooper();
        // stream error -> bad url recorded and item shown without stream info
        AudioItem bogus = live;
        String saved = bogus.uri;
        try {
            Field u = AudioItem.class.getDeclaredField("uri"); u.setAccessible(true);
            u.set(bogus, "http://localhost:1/999999/stream");
            set(a, pending, bogus);
            a.showDialog(3);
            waitShowing(a, showing);
            System.out.println("MA bad=" + get(a, bad) + " title=" + get(a, title));
            assertEquals("http://localhost:1/999999/stream", get(a, bad));
            assertEquals(bogus.title, get(a, title));
            d = (Dialog) org.robolectric.shadows.ShadowDialog.getLatestDialog(); d.dismiss(); set(a, showing, false); ShadowLooper.idleMainLooper();
            u.set(bogus, saved);
        } catch (NoSuchFieldException e) { System.out.println("MA no uri field"); }
        // no pending item -> error toast
        set(a, pending, null);
        a.showDialog(3);
        ShadowLooper.idleMainLooper();
        System.out.println("MA toast=" + ShadowToast.getTextOfLatestToast());
        assertEquals(a.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
