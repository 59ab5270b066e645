// Stand-in for Play services' Status: a status code (0 or less = success) with an optional message.
package com.google.android.gms.common.api;

public final class Status implements Result {

    private final int statusCode;
    private final String statusMessage;

    public Status(int statusCode) {
        this(statusCode, null);
    }

    public Status(int statusCode, String statusMessage) {
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
    }

    public boolean isSuccess() {
        return statusCode <= 0;
    }

    public int getStatusCode() {
        return statusCode;
    }

    @Override
    public Status getStatus() {
        return this;
    }

    @Override
    public String toString() {
        // Prints the raw code number, while Play services prints the message or a code name, plus
        // the resolution.
        return "Status{statusCode=" + statusCode + ", message=" + statusMessage + "}";
    }
}
