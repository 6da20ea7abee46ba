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
    @BeforeClass public static void up() throws Exception { RadioServer.start(8765); }
    @AfterClass public static void down() { RadioServer.stop(); }

    private void smoke(String n) throws Exception {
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
                System.out.println("B5 service " + i.getAction());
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
        System.out.println("B5 Radio" + n + " rows=" + (rv.getAdapter() == null ? -1 : rv.getAdapter().getItemCount()) + " array=" + expected);
        assertTrue(rv.getAdapter() != null && rv.getAdapter().getItemCount() > 0);
    }

    @Test public void s() throws Exception {
        for (String n : System.getProperty("b5screens", "257927").split(",")) smoke(n);
    }
}
