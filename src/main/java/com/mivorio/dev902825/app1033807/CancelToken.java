/*
 * One-way cancel flag: once reset() has run, isReady() stays true, and no method clears it.
 */
package com.mivorio.dev902825.app1033807;

/**
 * A cancel signal: reset() cancels, and isReady() is true once cancelled.
 */
public final class CancelToken implements Controllable {
    private volatile boolean cancelled;

    @Override
    public void reset() {
        cancelled = true;
    }

    @Override
    public boolean isReady() {
        return cancelled;
    }
}
