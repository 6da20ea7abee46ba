package com.mivorio.dev665279.app975260;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import java.lang.reflect.Method;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import stubs.RadioServer;

// SCRATCH (batch5): not to be committed
@RunWith(RobolectricTestRunner.class)
public class Batch5ScratchSmokeTest {
    static boolean mine;
    @BeforeClass public static void up() throws Exception { try { RadioServer.start(8765); mine = true; } catch (java.net.BindException e) { } }
    @AfterClass public static void down() { if (mine) RadioServer.stop(); }

    private void runServices(android.app.Application app, AudioService svc) throws Exception {
        Intent i;
        ShadowLooper.idleMainLooper();
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            if (i.getComponent() != null && i.getComponent().getClassName().endsWith("_PlaylistManager")) {
                IntentService s = (IntentService) Robolectric.buildService((Class) Class.forName(i.getComponent().getClassName()), i).create().get();
                Method m = s.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
                m.setAccessible(true);
                m.invoke(s, i);
            } else if (i.getComponent() != null && i.getComponent().getClassName().endsWith("AudioService") && i.getAction() != null && !i.getAction().endsWith("START")) {
                svc.onStartCommand(i, 0, 1);
            }
            ShadowLooper.idleMainLooper();
        }
    }

    private void smoke(String n) throws Exception {
        Class<? extends Activity> c = (Class<? extends Activity>) Class.forName("com.mivorio.dev665279.app975260.Radio" + n);
        android.app.Application app = RuntimeEnvironment.getApplication();
        AudioService svc = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new android.content.ComponentName(app, AudioService.class), svc.onBind(new Intent(app, AudioService.class)));
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(ds -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(60000, 0));
        Activity a = Robolectric.buildActivity(c).setup().get();
        RecyclerView rv = (RecyclerView) a.findViewById(R.id.recycler);
        for (int round = 0; round < 5 && (rv.getAdapter() == null || rv.getAdapter().getItemCount() == 0); round++) {
            runServices(app, svc);
        }
        int expected = a.getResources().getStringArray(a.getResources().getIdentifier("Radio" + n + "_track_files", "array", a.getPackageName())).length;
        int rows = rv.getAdapter() == null ? -1 : rv.getAdapter().getItemCount();
        System.out.println("B5 Radio" + n + " rows=" + rows + " array=" + expected + " title=" + a.getTitle());
        assertTrue(rows > 0);
        runServices(app, svc);
        rv.measure(0, 0); rv.layout(0, 0, 1000, 2000);
        rv.getChildAt(0).performClick();
        runServices(app, svc);
        ShadowLooper.idleMainLooper(java.time.Duration.ofSeconds(2));
        System.out.println("B5   after click: state=" + svc.getState() + " item=" + (svc.getCurrentItem() == null ? null : svc.getCurrentItem().title) + " now=" + svc.getNowPlayingText());
        for (int pos = 0; pos < rows; pos++) {
            android.view.ContextMenu menu = (android.view.ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder").getConstructor(android.content.Context.class).newInstance(a);
            ((PlaylistAdapter.TrackMenuListener) a).onCreateTrackMenu(menu, pos);
            android.view.MenuItem info = null;
            for (int k = 0; k < menu.size(); k++) if (a.getString(R.string.audio_context_menu_track_info).equals(String.valueOf(menu.getItem(k).getTitle()))) info = menu.getItem(k);
            if (info == null) { System.out.println("B5   no track info item at " + pos); continue; }
            a.onContextItemSelected(info);
            android.app.Dialog d = null;
            for (int t = 0; t < 60; t++) {
                ShadowLooper.idleMainLooper(); Thread.sleep(100); ShadowLooper.idleMainLooper();
                d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
                if (d != null && d.isShowing() && d.findViewById(R.id.title_text) != null) break;
            }
            StringBuilder sb = new StringBuilder();
            if (d != null && d.isShowing()) collect(d.getWindow().getDecorView(), sb);
            System.out.println("B5   info[" + pos + "] " + (d == null ? "no dialog" : d.getClass().getSimpleName()) + ": " + sb.toString().replace('\n', '/'));
            if (d != null) d.cancel();
            for (int id = 0; id < 10; id++) a.removeDialog(id);
            ShadowLooper.idleMainLooper();
        }
    }

    static void collect(android.view.View v, StringBuilder sb) {
        if (v instanceof android.widget.TextView && v.getVisibility() == android.view.View.VISIBLE && ((android.widget.TextView) v).getText().length() > 0) sb.append(((android.widget.TextView) v).getText()).append(" | ");
        if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) collect(((android.view.ViewGroup) v).getChildAt(i), sb);
    }

    @Test public void s() throws Exception {
        for (String n : System.getProperty("b5screens", "257927").split(",")) smoke(n);
    }
}
