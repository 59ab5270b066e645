// Stand-in for google-api-client-android's GooglePlayServicesAvailabilityIOException: an IOException that
// carries a Play services ConnectionResult code.
package com.google.api.client.googleapis.extensions.android.gms.auth;

import java.io.IOException;

/**
 * The library's class extends UserRecoverableAuthIOException, but this one extends IOException
 * directly, so catching that type misses it here.
 */
public class GooglePlayServicesAvailabilityIOException extends IOException {

    private static final long serialVersionUID = 1L;

    private final int connectionStatusCode;

    public GooglePlayServicesAvailabilityIOException(int connectionStatusCode) {
        super("Google Play services not available (code " + connectionStatusCode + ")");
        this.connectionStatusCode = connectionStatusCode;
    }

    public final int getConnectionStatusCode() {
        return connectionStatusCode;
    }
}
