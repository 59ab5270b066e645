/*
 * Connection callbacks for the wearable client: once connected, a WearNodeCheckTask checks for
 * connected watches and, when there are none, shows the alarm screen on the phone using the stored
 * starter, context and intent; a suspension is only logged.
 */
package com.cyrovik.wecker;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;

class WearConnectionCallbacks implements GoogleApiClient.ConnectionCallbacks {

    final WeckerStarter starter;
    final Context context;
    final Intent intent;

    WearConnectionCallbacks(WeckerStarter weckerStarter, Context context, Intent intent) {
        this.starter = weckerStarter;
        this.context = context;
        this.intent = intent;
    }

    @Override
    public void onConnected(Bundle bundle) {
        Log.d("T", "onConnected: " + bundle);
        // Now you can use the Wearable API
        new WearNodeCheckTask(this).execute(0);
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Log.d("T", "onConnectionSuspended: " + cause);
    }
}
