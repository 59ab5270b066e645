// Stand-in for Play services' DataApi: every putDataItem succeeds and is recorded in PUT_REQUESTS
// (in call order) so tests can read what the app pushed to the data layer.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DataApi {

    /** Every request passed to putDataItem, oldest first. Tests may read and clear it. */
    public static final List<PutDataRequest> PUT_REQUESTS = Collections.synchronizedList(new ArrayList<PutDataRequest>());

    public interface DataItemResult extends Result {
    }

    DataApi() {
    }

    public PendingResult<DataItemResult> putDataItem(GoogleApiClient client, PutDataRequest request) {
        PUT_REQUESTS.add(request);
        final Status status = new Status(0);
        return new PendingResult<DataItemResult>(new DataItemResult() {
            @Override
            public Status getStatus() {
                return status;
            }
        });
    }
}
