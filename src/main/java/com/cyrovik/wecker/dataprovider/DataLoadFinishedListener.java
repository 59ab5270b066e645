/*
 * Callback a provider invokes once its load attempt has ended.
 */
package com.cyrovik.wecker.dataprovider;

public interface DataLoadFinishedListener {
    public void onLoadFinished();
}
