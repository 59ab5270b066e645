/*
 * AsyncTask that puts each data item from the list through the Wearable Data API in turn, over the
 * service's connected apiClient. When the list is done it disconnects and stops the service.
 */
package com.cyrovik.wecker;

import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

import java.util.List;
import java.util.concurrent.TimeUnit;

class SendDataItemsTask extends AsyncTask<Integer, Void, Void> {
    private final MessageService service;
    private final List<PutDataMapRequest> dataItems;

    SendDataItemsTask(MessageService service, List<PutDataMapRequest> dataItems) {
        this.service = service;
        this.dataItems = dataItems;
    }

    @Override
    protected Void doInBackground(Integer... integers) {
        // Items are sent one after another with up to 5 s each, so 3 items can take 15 s. A
        // failure is logged with the item's URI, and the loop goes on to the next item.
        for (PutDataMapRequest dataItem : dataItems) {
            PutDataRequest request = dataItem.asPutDataRequest();
            Logger.logDebug("Before await", service);
            DataApi.DataItemResult result = Wearable.DataApi.putDataItem(service.apiClient, request).await(5, TimeUnit.SECONDS);
            Logger.logDebug("Nach await", service);
            if (!result.getStatus().isSuccess()) {
                Log.e("T", "ERROR: failed to send Message " + dataItem.getUri().toString() + ": " + result.getStatus());
            } else {
                Log.d("T", "Erfolgreich gesendet");
            }
        }
        // Runs only after the last item. An empty list disconnects at once.
        service.apiClient.disconnect();
        service.stopSelf();
        return null;
    }
}
