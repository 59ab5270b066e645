/*
 * Connection-failure listener for a MessageService's GoogleApiClient. It only logs the
 * ConnectionResult, so on this path the service's onApiConnected is never called.
 */
package com.cyrovik.wecker;

import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

class ConnectionFailedListener implements GoogleApiClient.OnConnectionFailedListener {
    final MessageService service;

    ConnectionFailedListener(MessageService service) {
        this.service = service;
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        Log.d("T", "onConnectionFailed: " + result);

    }
}
