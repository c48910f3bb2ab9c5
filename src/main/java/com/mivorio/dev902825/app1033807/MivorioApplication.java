/*
 * Stores itself in a static field in onCreate, so static helpers can reach a Context.
 */
package com.mivorio.dev902825.app1033807;

import android.app.Application;

/**
 * The app's Application, reachable from code that has no Context of its own.
 */
public class MivorioApplication extends Application {
    /**
     * Null until onCreate has run.
     */
    private static MivorioApplication instance;

    public static MivorioApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
