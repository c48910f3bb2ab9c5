package com.mivorio.dev902825.app1033807;

public interface MetadataCallback {
    void onMetadataLoaded(Metadata metadata);
}
