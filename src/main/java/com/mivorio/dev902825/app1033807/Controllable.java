/*
 * CancelToken implements it, and CacheFileService raises it from onStartCommand.
 */
package com.mivorio.dev902825.app1033807;

/**
 * A signal that one thread raises and another polls: reset() raises it, isReady() reads it.
 */
public interface Controllable {
    void reset();

    boolean isReady();
}
