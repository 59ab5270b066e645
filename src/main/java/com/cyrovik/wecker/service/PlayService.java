/*
 * Base service for talking to paired wearables through a GoogleApiClient. onHandleIntent builds
 * the client and connects it asynchronously, then forwards a successful connection to the
 * overridable onConnected hook, where subclasses call the send helpers. The data-item helpers run
 * on an AsyncTask and disconnect and stop afterwards; the message helpers run on a plain thread,
 * first listing connected nodes and then sending to each. All blocking calls use await with
 * timeouts, so they must stay off the main thread. Below API 18 the client is never built and the
 * send helpers return without sending.
 */
package com.cyrovik.wecker.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;
import com.cyrovik.wecker.ContextWrapper;
import com.cyrovik.wecker.Log_;
import com.cyrovik.wecker.MyApplication;
import com.cyrovik.wecker.Var;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class PlayService extends IntentService {

    private static final String TAG = "PlayService";

    /**
     * Created anew for each handled intent; the send helpers expect it to be connected, so they
     * belong in or after onConnected.
     */
    protected GoogleApiClient googleApiClient;
    /**
     * Last intent handed to onHandleIntent, null until the first one arrives, exposed through
     * getIntent.
     */
    protected Intent intent;
    /**
     * When true, a failed connection stops the service; otherwise the failure is ignored.
     */
    protected boolean stopIfNoConnection = false;

    public PlayService(String name) {
        super(name);
    }

    protected Intent getIntent() {
        return intent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(TAG, "onHandleIntent " + intent);
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return;
        }
        this.intent = intent;

        // connect() returns at once; onConnected or onConnectionFailed arrives later through the
        // callbacks registered here, and suspension is ignored.
        googleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(Bundle connectionHint) {
                        PlayService.this.onConnected();
                    }
                    @Override
                    public void onConnectionSuspended(int cause) {
                    }
                })
                .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(ConnectionResult result) {
                        if(stopIfNoConnection) {
                            PlayService.this.stopSelf();
                        }
                    }
                })
                .addApi(Wearable.API)
                .addApi(AppIndex.API)
                .build();
        googleApiClient.connect();

    }

    /**
     * Puts each data item in turn, waiting up to 5 seconds for each, so three items can block for
     * up to 15 seconds. A failure is only logged and does not stop the loop. After the last item
     * the client is disconnected and the service stopped, so this must be the last use of the
     * client.
     */
    protected void sendDatasAndFinish(final List<PutDataMapRequest> datas) {
        Log_.d(TAG, "sendDatasAndFinish", this);
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return;
        }
        new AsyncTask<Object, Object, Object>() {
            @Override
            protected Object doInBackground(Object... params) {
                for(PutDataMapRequest data : datas) {
                    PutDataRequest request = data.asPutDataRequest();
                    Log_.d(TAG, "Before await", PlayService.this);
                    DataApi.DataItemResult result = Wearable.DataApi.putDataItem(googleApiClient, request).await(5, TimeUnit.SECONDS);
                    Log_.d(TAG, "Nach await", PlayService.this);
                    if (!result.getStatus().isSuccess()) {
                        Log_.d(TAG, "ERROR: failed to send Message " + data.getUri().toString() + ": " + result.getStatus(), PlayService.this);
                    } else {
                        Log_.d(TAG, "Erfolgreich gesendet", PlayService.this);
                    }
                }
                // disconnect client
                googleApiClient.disconnect();
                stopSelf();
                return null;
            }
        }.execute(0);
    }

    /**
     * Single-item form of sendDatasAndFinish, with the same 5-second wait, logging, disconnect and
     * stop.
     */
    protected void sendDataAndFinish(final PutDataMapRequest data) {
        Log_.d(TAG, "sendData", this);
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return;
        }
        new AsyncTask<Object, Object, Object>() {
            @Override
            protected Object doInBackground(Object... params) {
                PutDataRequest request = data.asPutDataRequest();
                Log_.d(TAG, "Before await", PlayService.this);
                DataApi.DataItemResult result = Wearable.DataApi.putDataItem(googleApiClient, request).await(5, TimeUnit.SECONDS);
                Log_.d(TAG, "Nach await", PlayService.this);
                if (!result.getStatus().isSuccess()) {
                    Log_.d(TAG, "ERROR: failed to send Message: " + result.getStatus(), PlayService.this);
                } else {
                    Log_.d(TAG, "Erfolgreich gesendet", PlayService.this);
                }
                // disconnect client
                googleApiClient.disconnect();
                stopSelf();
                return null;
            }
        }.execute(0);
    }


    /**
     * Blocks the calling thread for up to 3 seconds to list the connected nodes, then up to 5
     * seconds per node, so two nodes may take up to 13 seconds. If listing fails nothing is sent;
     * the sends to different nodes are independent, and a failure is only logged.
     */
    private void sendMessageAndWait(String message) {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return;
        }
        //If the connected nodes can't be fetched, end this thread
        NodeApi.GetConnectedNodesResult result = Wearable.NodeApi.getConnectedNodes(googleApiClient).await(3, TimeUnit.SECONDS);
        if(!result.getStatus().isSuccess()) {
            return;
        }
        //Send message to each node
        for(Node node : result.getNodes()) {
            sendMessageAndWait(message, node);
        }
    }

    private void sendMessageAndWait(final String message, final Node node) {
        String id = node.getId();
        // The message text is used as the message path, and no payload bytes are sent.
        MessageApi.SendMessageResult result = Wearable.MessageApi.sendMessage(googleApiClient, id, message, null).await(5, TimeUnit.SECONDS);
        if(!result.getStatus().isSuccess()) {
            Log.e("T", "ERROR: failed to send Message: " + result.getStatus());
        }
    }

    /**
     * Runs the blocking send on a new thread, then stops the service once every node has been
     * tried or node listing has failed.
     */
    protected void sendMessageAndStop(final String message) {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return;
        }
        new Thread() {
            public void run() {
                sendMessageAndWait(message);
                stopSelf();
            }
        }.start();
    }

    /**
     * Like sendMessageAndStop but leaves the service running; below API 18 the thread does
     * nothing, because sendMessageAndWait returns early there.
     */
    protected void sendMessageAsync(final String message) {
        new Thread() {
            public void run() {
                sendMessageAndWait(message);
            }
        }.start();
    }

    /**
     * Hook called from the client's connection callback; empty here, and overridden by subclasses
     * that send once connected.
     */
    protected void onConnected() {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(ContextWrapper.wrap(base, Var.getLocaleFromString(MyApplication.language)));
    }

}
