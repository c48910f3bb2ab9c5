/*
 * A single method, so callers can pass a lambda or an anonymous class.
 */
package com.mivorio.dev902825.app1033807;

/**
 * Receives the tags that a MetadataLoadTask read, on the main thread.
 */
public interface MetadataCallback {
    void onMetadataLoaded(Metadata metadata);
}
