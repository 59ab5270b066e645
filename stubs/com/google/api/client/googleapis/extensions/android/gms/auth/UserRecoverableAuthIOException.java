// Stand-in for google-api-client-android's UserRecoverableAuthIOException: an IOException that carries the
// intent of the screen where the user can grant access.
package com.google.api.client.googleapis.extensions.android.gms.auth;

import android.content.Intent;

import java.io.IOException;

public class UserRecoverableAuthIOException extends IOException {

    private static final long serialVersionUID = 1L;

    private final Intent intent;

    public UserRecoverableAuthIOException(Intent intent) {
        super("User action required to grant access");
        this.intent = intent;
    }

    /** A copy of the intent to start for the user's consent. */
    public final Intent getIntent() {
        return intent == null ? null : new Intent(intent);
    }
}
