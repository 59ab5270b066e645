// Stand-in for google-api-client-android's GoogleAccountCredential, over the framework AccountManager:
// keeps the selected account name and opens the system account chooser for "com.google" accounts.
// No OAuth token can be had here, so the scopes and back-off are not used and initialize adds nothing
// to a request.
package com.google.api.client.googleapis.extensions.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.util.BackOff;

import java.util.Collection;

public class GoogleAccountCredential implements HttpRequestInitializer {

    private static final String ACCOUNT_TYPE = "com.google";

    private BackOff backOff;
    private String accountName;

    private GoogleAccountCredential() {
    }

    public static GoogleAccountCredential usingOAuth2(Context context, Collection<String> scopes) {
        if (scopes == null || scopes.isEmpty()) {
            throw new IllegalArgumentException("At least one scope is needed");
        }
        return new GoogleAccountCredential();
    }

    public GoogleAccountCredential setBackOff(BackOff backOff) {
        this.backOff = backOff;
        return this;
    }

    public GoogleAccountCredential setSelectedAccountName(String accountName) {
        this.accountName = accountName;
        return this;
    }

    public String getSelectedAccountName() {
        return accountName;
    }

    /** The system chooser for Google accounts, with the selected account (if any) preselected. */
    @SuppressWarnings("deprecation")
    public Intent newChooseAccountIntent() {
        Account selected = accountName == null ? null : new Account(accountName, ACCOUNT_TYPE);
        String[] types = new String[]{ACCOUNT_TYPE};
        if (Build.VERSION.SDK_INT >= 23) {
            return AccountManager.newChooseAccountIntent(selected, null, types, null, null, null, null);
        }
        return AccountManager.newChooseAccountIntent(selected, null, types, false, null, null, null, null);
    }

    /** No token is available without Play services, so the request is left as it is. */
    @Override
    public void initialize(HttpRequest request) {
    }
}
