package com.cyrovik.wecker;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * This receiver is called automatically by android, when the device boots. 
 * 
 */
public class BootReceiver extends WakefulBroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Logger.logDebug("BootReceiver: onReceive()", context);
		Logger.writeLog("bootReceiver", context);
		// AlarmManager alarms do not survive a reboot, so AlarmService is started here under a
		// wake lock after boot.
		Intent alarmServiceIntent = new Intent(context, AlarmService.class);
		startWakefulService(context, alarmServiceIntent);
	}
}
