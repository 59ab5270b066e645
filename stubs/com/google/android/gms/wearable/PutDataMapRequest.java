// Stand-in for Play services' PutDataMapRequest: a data-layer path with an editable DataMap; asPutDataRequest
// takes a snapshot of both.
package com.google.android.gms.wearable;

import android.net.Uri;

public class PutDataMapRequest {

    private final String path;
    private final DataMap dataMap = new DataMap();

    private PutDataMapRequest(String path) {
        this.path = path;
    }

    public static PutDataMapRequest create(String path) {
        if (path == null || path.isEmpty()) {
            throw new IllegalArgumentException("An empty path was supplied");
        }
        return new PutDataMapRequest(path);
    }

    public DataMap getDataMap() {
        return dataMap;
    }

    public Uri getUri() {
        return Uri.parse("wear://" + path);
    }

    public PutDataRequest asPutDataRequest() {
        return new PutDataRequest(path, dataMap.copy());
    }
}
