/*
 * Background check for whether any Wear node is connected. It writes nodeCheckDone and hasNode on
 * owner.activity. The activity's apiClient must already be built.
 */
package com.cyrovik.wecker;

import android.os.AsyncTask;

import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;

import java.util.List;
import java.util.concurrent.TimeUnit;

class NodeCheckTask extends AsyncTask<Object, Void, Object> {
    final ConnectionCallbacks2 owner;

    NodeCheckTask(ConnectionCallbacks2 owner) {
        this.owner = owner;
    }

    @Override
    protected Object doInBackground(Object... params) {
        // Waits up to 5 s, on the AsyncTask worker thread.
        NodeApi.GetConnectedNodesResult nodesResult = Wearable.NodeApi.getConnectedNodes(owner.activity.apiClient).await(5, TimeUnit.SECONDS);
        Logger.logDebug("Nach await");
        // Marked done whatever the result status is. hasNode below depends only on the node list.
        owner.activity.nodeCheckDone = true;
        List<Node> list = nodesResult.getNodes();
        if (list == null) {
            Logger.logDebug("a");
            owner.activity.hasNode = false;
        } else {
            if (list.isEmpty()) {
                Logger.logDebug("b");
                owner.activity.hasNode = false;
            } else {
                // Only the first entry is looked at: hasNode is true when it is non-null, and
                // false when the list is null, empty or starts with null.
                if (list.get(0) == null) {
                    Logger.logDebug("c");
                    owner.activity.hasNode = false;
                } else {
                    Logger.logDebug("d");
                    owner.activity.hasNode = true;
                }
            }
        }
        return null;
    }
}
