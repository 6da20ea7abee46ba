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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import stubs.RadioServer;

// SCRATCH (batch1): not to be committed
@RunWith(RobolectricTestRunner.class)
public class Batch1ScratchSmokeTest {
    static boolean serverUp = !Boolean.getBoolean("b1down");
    static boolean owned;
    @BeforeClass public static void up() throws Exception { if (serverUp) { for (int t = 0; t < 600 && !owned; t++) { try { RadioServer.start(8765); owned = true; } catch (java.net.BindException e) { Thread.sleep(200); } } } }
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
        final java.util.List<String> shows = new java.util.ArrayList<>();
        for (int idx = Integer.getInteger("b1start", 0); idx < count; idx++) {
            org.robolectric.fakes.RoboMenuItem mi = new org.robolectric.fakes.RoboMenuItem(idx);
            mi.setGroupId(6);
            AudioItem it = ((PlaylistAdapter) rv.getAdapter()).getItem(idx);
            a.onContextItemSelected(mi);
            android.app.Dialog d = null;
            for (int k = 0; k < 100; k++) {
                ShadowLooper.idleMainLooper();
                d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
                if (d != null && d.isShowing() && !(d instanceof android.app.ProgressDialog)) break;
                Thread.sleep(50);
            }
            String info;
            if (d != null && d.isShowing() && !(d instanceof android.app.ProgressDialog)) {
                android.widget.TextView t0 = (android.widget.TextView) d.findViewById(R.id.title_text);
                String early = t0 == null ? null : t0.getText().toString();
                if (false) System.out.println("EARLY " + n + " #" + idx + " " + (early == null ? null : early.replace('\n','|')) + " latest=" + org.robolectric.shadows.ShadowDialog.getLatestDialog() + " same=" + (d == org.robolectric.shadows.ShadowDialog.getLatestDialog()));
                d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
                android.widget.TextView t = (android.widget.TextView) d.findViewById(R.id.title_text);
                android.widget.TextView sc = (android.widget.TextView) d.findViewById(R.id.shoutcast_text);
                android.widget.TextView ar = (android.widget.TextView) d.findViewById(R.id.artist_text);
                info = "title=[" + (t == null ? null : t.getText()) + "] shoutcast=[" + (sc == null ? null : sc.getText() + "/" + sc.getVisibility()) + "] artist=[" + (ar == null ? null : ar.getText() + "/" + ar.getVisibility()) + "]";
                if (d instanceof android.support.v7.app.AlertDialog) ((android.support.v7.app.AlertDialog) d).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick(); else d.dismiss();
                ShadowLooper.idleMainLooper();
                a.removeDialog(2);
                if (false) {
                    d.setOnShowListener(new android.content.DialogInterface.OnShowListener() { public void onShow(android.content.DialogInterface di) { java.io.StringWriter w = new java.io.StringWriter(); new Throwable().printStackTrace(new java.io.PrintWriter(w)); shows.add(w.toString()); } });
                }
                shows.add("x");
            } else {
                info = "NO DIALOG; latest=" + d + " toast=" + org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
            }
            System.out.println("INFO " + n + " #" + idx + " " + it.title + "/" + it.type + " server=" + serverUp + " " + info.replace('\n', '|'));
        }
        for (String x : shows) if (x.length() > 1) System.out.println("SHOWSTACK " + x.replaceAll("\\s+at (org.junit|java.base|org.robolectric.internal|jdk.internal)[^\\n]*", ""));
        ctl.pause().stop().destroy();
    }
    @Test public void r257877() throws Exception { run("257877"); }
    @Test public void r257878() throws Exception { run("257878"); }
    @Test public void zz() throws Exception { }
    @Test public void r257879() throws Exception { run("257879"); }
    @Test public void r257880() throws Exception { run("257880"); }
    @Test public void r257881() throws Exception { run("257881"); }
    @Test public void r257882() throws Exception { run("257882"); }
    @Test public void r257883() throws Exception { run("257883"); }
    @Test public void r257884() throws Exception { run("257884"); }
    @Test public void r257885() throws Exception { run("257885"); }
    @Test public void r257886() throws Exception { run("257886"); }
}
