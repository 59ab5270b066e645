/*
 * When the wearable client cannot connect, the alarm screen is started on the phone straight away,
 * using the starter, context and intent captured at construction, so the alarm still appears
 * without a watch.
 */
package com.cyrovik.wecker;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

class WearConnectionFailedListener implements GoogleApiClient.OnConnectionFailedListener {
    final WeckerStarter starter;
    final Context context;
    final Intent intent;

    WearConnectionFailedListener(WeckerStarter weckerStarter, Context context, Intent intent) {
        this.starter = weckerStarter;
        this.context = context;
        this.intent = intent;
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.d("T", "onConnectionFailed: " + connectionResult);
        starter.launchWeckActivity(context, intent);
    }
}
