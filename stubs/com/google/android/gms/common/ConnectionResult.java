// Stand-in for Play services' ConnectionResult: an error code with the few constants this app and the stand-ins use.
package com.google.android.gms.common;

public final class ConnectionResult {

    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
    public static final int API_UNAVAILABLE = 16;

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public String toString() {
        String name;
        switch (errorCode) {
            case SUCCESS: name = "SUCCESS"; break;
            case SERVICE_MISSING: name = "SERVICE_MISSING"; break;
            case API_UNAVAILABLE: name = "API_UNAVAILABLE"; break;
            default: name = "UNKNOWN_ERROR_CODE(" + errorCode + ")";
        }
        return "ConnectionResult{statusCode=" + name + "}";
    }
}
