/*
 * The boolean says whether work that is already running may be interrupted, as in AsyncTask.
 */
package com.mivorio.dev902825.app1033807;

/**
 * Work that can be stopped, as AsyncTask.cancel stops a task.
 */
public interface CancelableAction {
    boolean cancel(boolean mayInterruptIfRunning);
}
