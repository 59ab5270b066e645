/*
 * On a broadcast, wakes the screen with a full wake lock, schedules its release, and brings
 * WeckActivity to the front with the same "AlarmId" extra.
 */
package com.cyrovik.wecker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;

import java.util.Timer;

/**
 * Startet die Wecker Schlummern activity
 * */
public class WeckerSchlummerStarter extends BroadcastReceiver {

	WakeLock wakeLock;

	@Override
	public void onReceive(Context context, Intent intent) {
		Logger.logDebug("WeckerSchlummerStarter");

		PowerManager pm = (PowerManager) context
				.getSystemService(Context.POWER_SERVICE);
		// Together these flags turn the screen on at acquire and keep it lit briefly after
		// release.
		wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK
				| PowerManager.ACQUIRE_CAUSES_WAKEUP
				| PowerManager.ON_AFTER_RELEASE, "messageR2");
		Logger.logDebug("acquire wakeLock");
		if (wakeLock.isHeld())
			Logger.logDebug("WeckerL wakelock held");
		wakeLock.acquire();
		// A new Timer runs WeckerSchlummerReleaseTask once, 4000 ms from now, and hands it this
		// receiver.
		new Timer().schedule(new WeckerSchlummerReleaseTask(this), 4000);

		Intent schlummerI = new Intent(context, WeckActivity.class);
		// getInt returns 0 when the extras lack "AlarmId".
		int alarmId = intent.getExtras().getInt("AlarmId");
		Logger.logDebug("ID!!!!:" + alarmId);

		// NEW_TASK is needed to start an activity from a receiver's context, and CLEAR_TASK drops
		// any activities already in that task.
		schlummerI.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_CLEAR_TASK
				| Intent.FLAG_ACTIVITY_TASK_ON_HOME
				| Intent.FLAG_FROM_BACKGROUND);
		schlummerI.putExtra("AlarmId", alarmId);
		context.startActivity(schlummerI);

	}
}
