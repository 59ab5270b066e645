// Stand-in for Play services' MessageApi: no node is connected, so every send fails with status 4000
// (target node not connected); listeners are registered but no message ever arrives.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MessageApi {

    private static final int TARGET_NODE_NOT_CONNECTED = 4000;

    public interface MessageListener {
        void onMessageReceived(MessageEvent messageEvent);
    }

    public interface SendMessageResult extends Result {
    }

    private final List<MessageListener> listeners = new CopyOnWriteArrayList<>();

    MessageApi() {
    }

    /**
     * The client is not checked, so one that never connected still gets status 4000 rather than
     * the IllegalStateException Play services throws. Path and data are ignored.
     */
    public PendingResult<SendMessageResult> sendMessage(GoogleApiClient client, String nodeId, String path, byte[] data) {
        final Status status = new Status(TARGET_NODE_NOT_CONNECTED, "target node not connected: " + nodeId);
        return new PendingResult<SendMessageResult>(new SendMessageResult() {
            @Override
            public Status getStatus() {
                return status;
            }
        });
    }

    public PendingResult<Status> addListener(GoogleApiClient client, MessageListener listener) {
        listeners.add(listener);
        return new PendingResult<>(new Status(0));
    }

    public PendingResult<Status> removeListener(GoogleApiClient client, MessageListener listener) {
        listeners.remove(listener);
        return new PendingResult<>(new Status(0));
    }
}
