/*
 * Connection callbacks for a MessageService's GoogleApiClient. onConnected forwards to the
 * service's onApiConnected hook, where subclass sending begins. A suspended connection is only
 * logged.
 */
package com.cyrovik.wecker;

import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;

class ServiceConnectionCallbacks implements GoogleApiClient.ConnectionCallbacks {
    final MessageService service;

    ServiceConnectionCallbacks(MessageService service) {
        this.service = service;
    }

    @Override
    public void onConnected(Bundle bundle) {
        Log.d("T", "onConnected: " + bundle);

        service.onApiConnected();
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Log.d("T", "onConnectionSuspended: " + cause);
    }
}
