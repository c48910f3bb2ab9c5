/*
 * Holds a callback that receives a URL together with its CacheItem status.
 */
package com.mivorio.dev902825.app1033807;

public interface CacheCallbacks {
    interface CacheCallback {
        void onCacheItem(String url, CacheItem.CacheStatus status);
    }
}
