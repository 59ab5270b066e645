// Stand-in for Play services' MessageEvent: a message received from a node (none arrives here).
package com.google.android.gms.wearable;

public interface MessageEvent {

    String getPath();

    byte[] getData();

    String getSourceNodeId();
}
