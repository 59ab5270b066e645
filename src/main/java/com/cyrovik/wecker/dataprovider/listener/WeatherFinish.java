/*
 * Callback that receives a WeatherLocation once weather loading has finished.
 */
package com.cyrovik.wecker.dataprovider.listener;

import com.cyrovik.wecker.dataprovider.WeatherLocation;

public interface WeatherFinish
{
    void finish(WeatherLocation weatherLocation);
}
