/*
 * Drives a repeating call of the given task on the main looper: start() posts one tick after the
 * interval, each tick runs the task and posts itself again while running holds, and stop() clears
 * the flag and drops the pending tick.
 */
package com.mivorio.dev665279.app975260;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every half second on the main thread between start() and stop(); the screens use it
 * to blink the time of a paused track.
 */
public class BlinkTimer {
    private static final long INTERVAL_MILLIS = 500;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (running) {
                task.run();
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        }
    };

    public BlinkTimer(Runnable task) {
        this.task = task;
    }

    public void start() {
        // This guard keeps a second start() from posting a second, parallel chain of ticks.
        if (!running) {
            running = true;
            handler.postDelayed(tick, INTERVAL_MILLIS);
        }
    }

    public void stop() {
        running = false;
        // removeCallbacks drops a tick that is already queued, so the task never runs after stop()
        // returns.
        handler.removeCallbacks(tick);
    }
}
