// Stand-in for Play services' Wearable entry point: the API token and the node, message and data APIs,
// behaving as a phone with no watch paired.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.Api;

public final class Wearable {

    public static final Api API = new Api("Wearable.API");
    public static final NodeApi NodeApi = new NodeApi();
    public static final MessageApi MessageApi = new MessageApi();
    public static final DataApi DataApi = new DataApi();

    private Wearable() {
    }
}
