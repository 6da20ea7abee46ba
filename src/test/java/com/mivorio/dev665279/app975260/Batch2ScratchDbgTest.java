package com.mivorio.dev665279.app975260;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.IntentService;
import android.app.ProgressDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;
import java.lang.reflect.Method;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import stubs.RadioServer;

// SCRATCH (batch2): not to be committed
@RunWith(RobolectricTestRunner.class)
public class Batch2ScratchDbgTest {
    static boolean owned;
    @BeforeClass public static void up() throws Exception { try { RadioServer.start(8765); owned = true; } catch (java.net.BindException e) { System.out.println("port in use"); } }
    @AfterClass public static void down() { if (owned) RadioServer.stop(); }

    static void runStartedServices(android.app.Application app) throws Exception {
        for (int round = 0; round < 5; round++) {
            Intent i;
            boolean any = false;
            while ((i = shadowOf(app).getNextStartedService()) != null) {
                if (i.getComponent() != null && i.getComponent().getClassName().endsWith("_PlaylistManager")) {
                    any = true;
                    IntentService s = (IntentService) Robolectric.buildService((Class) Class.forName(i.getComponent().getClassName()), i).create().get();
                    Method m = s.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
                    m.setAccessible(true);
                    m.invoke(s, i);
                }
            }
            ShadowLooper.idleMainLooper();
            if (!any) break;
        }
    }

    void run(String n) throws Exception {
        Class<? extends Activity> c = (Class<? extends Activity>) Class.forName("com.mivorio.dev665279.app975260.Radio" + n);
        android.app.Application app = RuntimeEnvironment.getApplication();
        AudioService as = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new android.content.ComponentName(app, AudioService.class), as.onBind(new Intent(app, AudioService.class)));
        ActivityController<? extends Activity> ctl = Robolectric.buildActivity(c).setup();
        Activity a = ctl.get();
        runStartedServices(app);
        RecyclerView rv = (RecyclerView) a.findViewById(R.id.recycler);
        int count = rv.getAdapter() == null ? -1 : rv.getAdapter().getItemCount();
        System.out.println("SMOKE " + n + " rows=" + count + " title=" + a.getTitle());
        assertTrue(n + " no rows", count > 0);
        // play the first item
        ((PlaylistAdapter.ItemClickListener) a).onItemClick(0);
        Intent play = null, i;
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            if (i.getAction() != null && i.getAction().equals(as.getPlayAction())) play = i;
        }
        System.out.println("PLAY " + n + " intent=" + play + " servicePlaylist=" + (as.getPlaylist() != null ? as.getPlaylist().size() : -1));
        assertNotNull(n + " play intent", play);
        for (int idx = 0; idx < count; idx++) {
            RoboMenuItem mi = new RoboMenuItem(idx);
            mi.setGroupId(6);
            AudioItem it = ((PlaylistAdapter) rv.getAdapter()).getItem(idx);
            a.removeDialog(2);
            boolean handled = a.onContextItemSelected(mi);
            Dialog d = null;
            for (int k = 0; k < 100; k++) {
                ShadowLooper.idleMainLooper();
                d = ShadowDialog.getLatestDialog();
                if (d != null && d.isShowing() && !(d instanceof ProgressDialog)) break;
                Thread.sleep(50);
            }
            String info;
            if (d != null && d.isShowing() && !(d instanceof ProgressDialog)) {
                TextView t = (TextView) d.findViewById(R.id.title_text);
                TextView sc = (TextView) d.findViewById(R.id.shoutcast_text);
                TextView ar = (TextView) d.findViewById(R.id.artist_text);
                info = "title=[" + (t == null ? null : t.getText()) + "] shoutcast=[" + (sc == null ? null : sc.getText() + "/" + sc.getVisibility()) + "] artist=[" + (ar == null ? null : ar.getText() + "/" + ar.getVisibility()) + "]";
                d.dismiss();
            } else {
                info = "NO DIALOG; latest=" + d + " toast=" + org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
            }
            System.out.println("INFO " + n + " #" + idx + " " + it.type + " " + it.uri + " handled=" + handled + " " + info.replace('\n', '|'));
            assertTrue(n + " #" + idx + " " + info, info.startsWith("title="));
        }
        // error path: each item, the task's callback gets onError
        for (int idx = 0; idx < count; idx++) {
            RoboMenuItem mi = new RoboMenuItem(idx);
            mi.setGroupId(6);
            AudioItem it = ((PlaylistAdapter) rv.getAdapter()).getItem(idx);
            a.removeDialog(2);
            a.onContextItemSelected(mi);
            TrackInfoTask<?> task = null;
            for (Class<?> k = c; k != null && task == null; k = k.getSuperclass())
                for (java.lang.reflect.Field f : k.getDeclaredFields())
                    if (TrackInfoTask.class.isAssignableFrom(f.getType())) { f.setAccessible(true); task = (TrackInfoTask<?>) f.get(a); if (task != null) break; }
            String info;
            if (task == null) { info = "NO TASK (skipped fetch?)"; }
            else {
                task.cancel(true);
                java.lang.reflect.Field cf = TrackInfoTask.class.getDeclaredField("callback");
                cf.setAccessible(true);
                System.out.println("DBG before onError latest=" + ShadowDialog.getLatestDialog() + " showing=" + ShadowDialog.getLatestDialog().isShowing());
                ((TrackInfoCallback) cf.get(task)).onError("test error");
                java.lang.reflect.Field tf = c.getDeclaredField("trackInfoTask"); tf.setAccessible(true);
                System.out.println("DBG task field now=" + tf.get(a) + " cb=" + cf.get(task).getClass() + " mainLooperQueued=" + shadowOf(android.os.Looper.getMainLooper()).isIdle());
                ShadowLooper.idleMainLooper();
                System.out.println("DBG after onError latest=" + ShadowDialog.getLatestDialog() + " showing=" + ShadowDialog.getLatestDialog().isShowing() + " shown=" + ShadowDialog.getShownDialogs());
            }
            Dialog d = null;
            for (int k = 0; k < 20; k++) {
                ShadowLooper.idleMainLooper();
                d = ShadowDialog.getLatestDialog();
                if (d != null && d.isShowing() && !(d instanceof ProgressDialog)) break;
            }
            if (d != null && d.isShowing() && !(d instanceof ProgressDialog)) {
                TextView t = (TextView) d.findViewById(R.id.title_text);
                TextView sc = (TextView) d.findViewById(R.id.shoutcast_text);
                info = "title=[" + (t == null ? null : t.getText()) + "] shoutcast=[" + (sc == null ? null : sc.getText() + "/" + sc.getVisibility()) + "]";
                d.dismiss();
            } else {
                info = "NO DIALOG; latest=" + d + " progressShowing=" + (d != null && d.isShowing()) + " toast=" + org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
            }
            System.out.println("ERR " + n + " #" + idx + " " + it.type + " task=" + (task == null ? null : task.getClass().getSimpleName()) + " " + info.replace('\n', '|'));
        }
        ctl.pause().stop().destroy();
    }
    public void r257887() throws Exception { run("257887"); }
    public void r257888() throws Exception { run("257888"); }
    public void r257890() throws Exception { run("257890"); }
    public void r257891() throws Exception { run("257891"); }
    @Test public void r257892() throws Exception { run("257892"); }
    public void r257893() throws Exception { run("257893"); }
    public void r257895() throws Exception { run("257895"); }
    public void r257896() throws Exception { run("257896"); }
    public void r257897() throws Exception { run("257897"); }
    public void r257899() throws Exception { run("257899"); }
}
