package com.cyrovik.wecker;

import android.os.AsyncTask;

import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;

import java.util.concurrent.TimeUnit;

class WearNodeCheckTask extends AsyncTask {
    final WearConnectionCallbacks owner;

    WearNodeCheckTask(WearConnectionCallbacks owner) {
        this.owner = owner;
    }

    @Override
    protected Object doInBackground(Object... params) {
        Integer result;
        // Waits at most three seconds for the result.
        NodeApi.GetConnectedNodesResult nodes = Wearable.NodeApi.getConnectedNodes(owner.starter.apiClient).await(3L, TimeUnit.SECONDS);
        // If this check fails, the phone screen is started and the task returns null. If nodes
        // exist, the phone screen is not started here.
        if (!nodes.getStatus().isSuccess()) {
            owner.starter.launchWeckActivity(owner.context, owner.intent);
            result = null;
        } else {
            // es sind keine Watches verbunden: Weckansicht auf dem Telefon starten
            if (nodes.getNodes().size() <= 0) {
                owner.starter.launchWeckActivity(owner.context, owner.intent);
            }
            result = 0;
        }
        return result;
    }
}
