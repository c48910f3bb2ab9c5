/*
 * A callback pair for a background task: one call when it is cancelled and one call with its
 * result.
 */
package com.mivorio.dev902825.app1033807;

/**
 * Receives the end of a background task on the main thread.
 */
public interface AsyncTaskListener<T> {
    void onAsyncTaskCanceled();

    void onAsyncTaskFinished(T result);
}
