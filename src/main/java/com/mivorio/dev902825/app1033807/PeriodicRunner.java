/*
 * Handler loop that reposts itself on the looper of the thread that constructs it, so that thread
 * must have a Looper.
 */
package com.mivorio.dev902825.app1033807;

import android.os.Handler;

/**
 * Runs a task every intervalMs on the creating thread's looper while running is set. Callers
 * start it by posting tick and stop it by removing tick and clearing running.
 */
public final class PeriodicRunner {
    final Handler handler = new Handler();
    final long intervalMs = 500;
    boolean running;
    final Runnable tick;

    public PeriodicRunner(final Runnable task) {
        tick = new Runnable() {
            @Override
            public void run() {
                task.run();
                if (running) {
                    // The delay starts after the task ends, so a task that takes 100 ms repeats
                    // about every 600 ms.
                    handler.postDelayed(this, intervalMs);
                }
            }
        };
    }
}
