// Stand-in for Play services' NodeApi: no watch is paired, so the connected-node list is always empty.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.Collections;
import java.util.List;

public class NodeApi {

    public interface GetConnectedNodesResult extends Result {
        List<Node> getNodes();
    }

    NodeApi() {
    }

    /**
     * The client is not checked, so one that never connected gets success here, while Play
     * services throws IllegalStateException.
     */
    public PendingResult<GetConnectedNodesResult> getConnectedNodes(GoogleApiClient client) {
        final Status status = new Status(0);
        return new PendingResult<GetConnectedNodesResult>(new GetConnectedNodesResult() {
            @Override
            public Status getStatus() {
                return status;
            }

            @Override
            public List<Node> getNodes() {
                return Collections.emptyList();
            }
        });
    }
}
