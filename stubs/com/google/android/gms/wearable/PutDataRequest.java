// Stand-in for Play services' PutDataRequest: the path and a copy of the DataMap that were put.
// getDataMap is this stand-in's own getter so tests can read the pushed values.
package com.google.android.gms.wearable;

import android.net.Uri;

public class PutDataRequest {

    private final String path;
    private final DataMap dataMap;

    PutDataRequest(String path, DataMap dataMap) {
        this.path = path;
        this.dataMap = dataMap;
    }

    public String getPath() {
        return path;
    }

    public Uri getUri() {
        return Uri.parse("wear://" + path);
    }

    public DataMap getDataMap() {
        return dataMap;
    }

    @Override
    public String toString() {
        return "PutDataRequest{" + path + " " + dataMap + "}";
    }
}
