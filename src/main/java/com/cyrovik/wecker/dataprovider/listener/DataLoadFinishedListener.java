/*
 * Callback interface through which a data provider reports that its data load has ended.
 */
package com.cyrovik.wecker.dataprovider.listener;

import com.cyrovik.wecker.dataprovider.provider.DataProvider;

public interface DataLoadFinishedListener
{
    public void dataLoadFinished(DataProvider dataProvider);
}
