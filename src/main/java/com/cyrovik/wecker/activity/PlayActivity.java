/*
 * Base activity that lets subclasses exchange messages with connected wearable nodes through a
 * GoogleApiClient using the Wearable API, and shows its resources in the app's chosen locale.
 * onCreate builds the client only on API 18 and above. onStart connects it; the connection
 * callback then registers this activity as message listener and calls the onConnected hook. onStop
 * unregisters the listener and disconnects. Incoming messages reach subclasses through
 * messageReceived.
 */
package com.cyrovik.wecker.activity;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;
import com.cyrovik.wecker.ContextWrapper;
import com.cyrovik.wecker.MyApplication;
import com.cyrovik.wecker.Var;

import java.util.concurrent.TimeUnit;

public class PlayActivity extends AppCompatActivity implements MessageApi.MessageListener {

    private static final String TAG = "PlayActivity";
    /**
     * Stays null below API 18, which is why onStart and onStop check both the version and null.
     */
    protected GoogleApiClient googleApiClient;

    /**
     * Hook run after each successful connection, once this activity is already registered as
     * listener; empty here so subclasses override only what they need.
     */
    protected void onConnected() {

    }

    protected void messageReceived(final MessageEvent messageEvent) {

    }

    /**
     * Sends the message to every node connected at the time of the call. It blocks the calling
     * thread up to 3 seconds for the node list and up to 5 seconds more per node; if the node
     * lookup fails, nothing is sent.
     */
    private void sendMessageAndWait(final String message) {
        // Below API 18 googleApiClient was never built, so returning here keeps the null client
        // from being used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) return;
        final NodeApi.GetConnectedNodesResult getConnectedNodesResult = Wearable.NodeApi.getConnectedNodes(googleApiClient).await(3, TimeUnit.SECONDS);
        if (!getConnectedNodesResult.getStatus().isSuccess()) return;

        for (final Node node : getConnectedNodesResult.getNodes()) {
            sendMessageAndWait(message, node);

        }
    }

    /**
     * Sends with null data, so the message path is the only content; a send that does not succeed
     * is only logged, not retried.
     */
    private void sendMessageAndWait(final String message, final Node node) {
        final String nodeId = node.getId();
        final MessageApi.SendMessageResult result =
                Wearable.MessageApi.sendMessage(googleApiClient, nodeId, message, null).await(5, TimeUnit.SECONDS
                );
        if (!result.getStatus().isSuccess()) {
            Log.e("T", "ERROR: failed to send Message: " + result.getStatus());
        }
    }

    @Override
    public void onStart() {
        // connect() returns before the connection is up; listener registration waits for the
        // onConnected callback built in onCreate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && googleApiClient != null) {
            googleApiClient.connect();

        }
        super.onStart();
    }

    @Override
    public void onStop() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && googleApiClient != null) {
            // Pairs with the addListener made on each connect, so the activity is unregistered
            // before the client goes down.
            Wearable.MessageApi.removeListener(googleApiClient, this);
            googleApiClient.disconnect();

        }
        super.onStop();
    }

    @Override
    public void onMessageReceived(final MessageEvent messageEvent) {
        messageReceived(messageEvent);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            googleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                        @Override
                        public void onConnected(Bundle connectionHint) {
                            // Registration comes first so that a subclass's onConnected can
                            // already rely on receiving messages.
                            Wearable.MessageApi.addListener(googleApiClient, PlayActivity.this);
                            PlayActivity.this.onConnected();
                        }

                        // Suspension and connection failure do nothing here, so the onConnected
                        // hook is simply not called for that attempt.
                        @Override
                        public void onConnectionSuspended(int cause) {

                        }
                    })
                    .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                        @Override
                        public void onConnectionFailed(ConnectionResult result) {

                        }
                    })
                    .addApi(Wearable.API)
                    .build();
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps every context this activity uses with the locale parsed from
        // MyApplication.language, so its resources resolve in that language.
        super.attachBaseContext(ContextWrapper.wrap(newBase, Var.getLocaleFromString(MyApplication.language)));
    }

}
