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

// SCRATCH (batch6): not to be committed
@RunWith(RobolectricTestRunner.class)
public class Batch6ScratchSmokeTest {
    static boolean mine;
    @BeforeClass public static void up() { try { RadioServer.start(8765); mine = true; } catch (Exception e) { System.out.println("server already up: " + e); } }
    @AfterClass public static void down() { if (mine) RadioServer.stop(); }

    private void smoke(String n) throws Exception {
        Class<? extends Activity> c = (Class<? extends Activity>) Class.forName("com.mivorio.dev665279.app975260.Radio" + n);
        android.app.Application app = RuntimeEnvironment.getApplication();
        android.app.Service svc = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new android.content.ComponentName(app, AudioService.class), svc.onBind(new Intent(app, AudioService.class)));
        Activity a = Robolectric.buildActivity(c).setup().get();
        RecyclerView rv = (RecyclerView) a.findViewById(R.id.recycler);
        for (int round = 0; round < 6 && (rv.getAdapter() == null || rv.getAdapter().getItemCount() == 0); round++) {
            Intent i;
            while ((i = shadowOf(app).getNextStartedService()) != null) {
                if (i.getComponent() != null && i.getComponent().getClassName().endsWith("_PlaylistManager")) {
                    IntentService s = (IntentService) Robolectric.buildService((Class) Class.forName(i.getComponent().getClassName()), i).create().get();
                    Method m = s.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
                    m.setAccessible(true);
                    System.out.println("  PM " + i.getAction());
                    m.invoke(s, i);
                }
            }
            ShadowLooper.idleMainLooper();
        }
        int expected = a.getResources().getStringArray(a.getResources().getIdentifier("Radio" + n + "_track_files", "array", a.getPackageName())).length;
        int rows = rv.getAdapter().getItemCount();
        rv.measure(0, 0); rv.layout(0, 0, 1000, 2000);
        System.out.println("Radio" + n + " rows=" + rows + " array=" + expected + " children=" + rv.getChildCount());
        assertTrue(rows >= expected - 1 && rows > 0);
        if (rv.getChildCount() > 0) { rv.getChildAt(0).performClick(); ShadowLooper.idleMainLooper(); }
        for (int pos = 0; pos < rows; pos++) {
            android.view.ContextMenu menu = (android.view.ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder").getConstructor(android.content.Context.class).newInstance(a);
            ((PlaylistAdapter.TrackMenuListener) a).onCreateTrackMenu(menu, pos);
            android.view.MenuItem info = null;
            for (int k = 0; k < menu.size(); k++) if (a.getString(R.string.audio_context_menu_track_info).equals(String.valueOf(menu.getItem(k).getTitle()))) info = menu.getItem(k);
            if (info == null) { System.out.println("  no track info item at " + pos); continue; }
            android.app.Dialog before = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            System.out.println("  select group=" + info.getGroupId() + " id=" + info.getItemId() + " prevShowing=" + (before != null && before.isShowing()));
            a.onContextItemSelected(info);
            android.app.Dialog d = null;
            for (int t = 0; t < 60; t++) {
                ShadowLooper.idleMainLooper(); Thread.sleep(100); ShadowLooper.idleMainLooper();
                d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
                if (System.getProperty("b6debug") != null) System.out.println(("    t" + t + " " + (d == null ? null : d.getClass().getSimpleName() + "@" + System.identityHashCode(d) + " showing=" + d.isShowing()) + " tiv=" + (field(a, "trackInfoView") instanceof android.view.View ? ((android.widget.TextView) ((android.view.View) field(a, "trackInfoView")).findViewById(R.id.title_text)).getText() + " inDialog=" + (d.findViewById(R.id.title_text) == ((android.view.View) field(a, "trackInfoView")).findViewById(R.id.title_text)) : "-") + " " + field(a, "trackTitle") + " " + field(a, "showingTrackInfo") + " " + field(a, "selectedItem")).replace('\n', '/'));
                if (d != null && d.isShowing() && d.findViewById(R.id.title_text) != null) break;
            }
            StringBuilder sb = new StringBuilder();
            if (d != null && d.isShowing()) collect(d.getWindow().getDecorView(), sb);
            System.out.println("  info[" + pos + "] " + (d == null ? "no dialog" : d.getClass().getSimpleName()) + ": " + sb.toString().replace('\n', '/'));
            if (d != null) d.cancel();
            for (int id = 0; id < 40; id++) a.removeDialog(id);
            ShadowLooper.idleMainLooper();
        }
    }

    static Object field(Object o, String n) { try { java.lang.reflect.Field f = o.getClass().getDeclaredField(n); f.setAccessible(true); return f.get(o); } catch (Exception e) { return "?"; } }
    static void collect(android.view.View v, StringBuilder sb) {
        if (v instanceof android.widget.TextView && v.getVisibility() == android.view.View.VISIBLE && ((android.widget.TextView) v).getText().length() > 0) sb.append(((android.widget.TextView) v).getText()).append(" | ");
        if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) collect(((android.view.ViewGroup) v).getChildAt(i), sb);
    }

    @Test public void s() throws Exception {
        for (String n : System.getProperty("b6screens", "257941").split(",")) smoke(n);
    }
}
