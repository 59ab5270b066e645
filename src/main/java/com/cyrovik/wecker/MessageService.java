/*
 * Base IntentService for talking to connected Wear nodes through Google Play services.
 * onHandleIntent stores the intent and connects a GoogleApiClient. ServiceConnectionCallbacks then
 * calls onApiConnected, the hook where subclasses call sendDataItem, sendDataItems or sendMessage.
 * Those hand the blocking work to an AsyncTask or a thread, which uses apiClient and ends by
 * calling stopSelf. Below API 18 (JELLY_BEAN_MR2) no client is built and every send method does
 * nothing.
 */
package com.cyrovik.wecker;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.Wearable;

import java.util.List;
import java.util.concurrent.TimeUnit;

public abstract class MessageService extends IntentService {
    protected GoogleApiClient apiClient;
    private Intent intent;

    /**
     * Returns the intent from the latest onHandleIntent, so subclasses can read its extras once
     * the client has connected.
     */
    protected Intent getIntent() {
        return intent;
    }

    public MessageService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.i("PlayService", "onHandleIntent");
        this.intent = intent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // Both listeners get this service. Connection success leads to onApiConnected, while a
            // failure is only logged.
            apiClient = new GoogleApiClient.Builder(this).addConnectionCallbacks(new ServiceConnectionCallbacks(this)).addOnConnectionFailedListener(new ConnectionFailedListener(this)).addApi(Wearable.API).build();
            apiClient.connect();

        }
    }

    protected void sendDataItems(List<PutDataMapRequest> dataItems) {
        Logger.logDebug("sendDatasAndFinish", this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            new SendDataItemsTask(this, dataItems).execute(0);
        }
    }

    protected void sendMessage(String message) {
        Log.d("T", "PlayActivity sendMessage" + message);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            new SendMessageThread(this, message).start();
        }
    }

    protected void sendDataItem(PutDataMapRequest dataItem) {
        Logger.logDebug("sendData", this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            new SendDataItemTask(this, dataItem).execute(0);
        }
    }

    /**
     * Blocks on await, so it must run off the main thread, where await throws. SendMessageThread
     * calls it.
     */
    final void sendMessageToNodes(String message) {
        Log.d("T", "PlayActivity sendMessage" + message);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // Waits up to 3 s for the node list. Nodes are then sent to one after another with up
            // to 5 s each, so with two nodes the worst case is 3 + 5 + 5 = 13 s. If the node query
            // fails, nothing is sent.
            NodeApi.GetConnectedNodesResult result = Wearable.NodeApi.getConnectedNodes(apiClient).await(3, TimeUnit.SECONDS);

            if (result.getStatus().isSuccess()) {


                for (Node node : result.getNodes()) {


                    sendMessageToNode(message, node);


                }
            }
        }
    }

    private void sendMessageToNode(String message, Node node) {
        String nodeId = node.getId();
        Log.d("PlayService", "sendMessage " + message + " to " + node.getDisplayName()+"("+nodeId+")");
        // The message string is sent as the message path, with no payload bytes.
        MessageApi.SendMessageResult result = Wearable.MessageApi.sendMessage(apiClient, nodeId, message, null).await(5, TimeUnit.SECONDS);
        if (!result.getStatus().isSuccess()) {
            // Failed to send message
            Log.e("T", "ERROR: failed to send Message: " + result.getStatus());
        } else {
            Log.d("T", "Erfolgreich gesendet");
        }
    }

    @Override
    public void onDestroy() {
        Log.d("T", "PlayService onDestroy");

        super.onDestroy();
    }

    /**
     * Hook run once the client connects. This default does nothing.
     */
    protected void onApiConnected() {
    }
}
