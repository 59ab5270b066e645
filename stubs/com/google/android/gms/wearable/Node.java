// Stand-in for Play services' wearable Node: a connected device (none exists here).
package com.google.android.gms.wearable;

public interface Node {

    String getId();

    String getDisplayName();
}
