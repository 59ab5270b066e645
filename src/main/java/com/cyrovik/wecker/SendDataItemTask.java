/*
 * AsyncTask that puts one data item through the Wearable Data API using the service's apiClient,
 * which must already be connected. It waits up to 5 s for the result, logs the outcome, then
 * disconnects and stops the service.
 */
package com.cyrovik.wecker;

import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

import java.util.concurrent.TimeUnit;

class SendDataItemTask extends AsyncTask<Integer, Void, Void> {
    final MessageService service;
    private final PutDataMapRequest dataItem;

    SendDataItemTask(MessageService service, PutDataMapRequest dataItem) {
        this.service = service;
        this.dataItem = dataItem;
    }

    @Override
    protected Void doInBackground(Integer... integers) {
        PutDataRequest request = dataItem.asPutDataRequest();
        Logger.logDebug("Before await", service);
        DataApi.DataItemResult result = Wearable.DataApi.putDataItem(service.apiClient, request).await(5, TimeUnit.SECONDS);
        Logger.logDebug("Nach await", service);
        if (!result.getStatus().isSuccess()) {
            Log.e("T", "ERROR: failed to send Message: " + result.getStatus());
        } else {
            Log.d("T", "Erfolgreich gesendet");
        }
        // Disconnect and stopSelf run after both success and failure, so the service ends after
        // this single item.
        service.apiClient.disconnect();
        service.stopSelf();
        return null;
    }
}
