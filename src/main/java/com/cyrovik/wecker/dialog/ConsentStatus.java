/*
 * Three consent states; DialogBuilder stores PERSONALIZED or NON_PERSONALIZED.
 */
package com.cyrovik.wecker.dialog;

public enum ConsentStatus {
    UNKNOWN, PERSONALIZED, NON_PERSONALIZED
}
