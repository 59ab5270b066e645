/*
 * Starts AlarmService through startWakefulService on each broadcast from the daily alarm set in
 * MainActivity, so the device stays awake while the service starts.
 */
package com.cyrovik.wecker;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * A receiver to periodically start the AlarmService.
 * 
 */
public class AlarmRepeaterReceiver extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Logger.logDebug("AlarmRepeaterReceiver: onReceive()");
		Logger.writeLog("alarmRepeaterReceiver", context);
		Intent alarmServiceIntent = new Intent(context, AlarmService.class);
		startWakefulService(context, alarmServiceIntent);
	}

}
