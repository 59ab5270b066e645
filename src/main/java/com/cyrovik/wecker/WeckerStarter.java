/*
 * Receiver for the alarm broadcast on the watch. It wakes the screen and accepts the alarm only
 * when the intent's "ExtraTime" lies within five minutes of now. It then connects a
 * GoogleApiClient whose callbacks get this receiver, the context and the intent.
 * launchWeckActivity resets the alarm's snooze counter and starts WeckActivity for the "AlarmId"
 * extra, then disconnects the client, so it needs onReceive to have built apiClient first.
 * WeckerReleaseTask is handed this receiver 8000 ms after the wake lock is taken.
 */
package com.cyrovik.wecker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PowerManager;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Wearable;

import java.util.Timer;

/**
 * BroadcastReceiver für Wearable
 */
public class WeckerStarter extends BroadcastReceiver {
	private int alarmId;
	GoogleApiClient apiClient;
	private SharedPreferences prefs;
	private Context context;
	/**
	 * Package-visible, like apiClient, so the helper classes that hold this receiver can reach it.
	 */
	PowerManager.WakeLock wakeLock = null;

	@Override
	public void onReceive(Context context, Intent intent) {
		PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
		wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "messageR1");
		Logger.logDebug("acquire wakeLock");
		if (wakeLock.isHeld()) {
			Logger.logDebug("WeckerL wakelock held");
		}
		wakeLock.acquire();
		new Timer().schedule(new WeckerReleaseTask(this), 8000);
		long time = System.currentTimeMillis();
		// A missing extra defaults to 1 ms, far outside the window, so no connection starts.
		long extraTime = intent.getLongExtra("ExtraTime",1);
		Logger.logDebug("EXTRA_TIME:"+extraTime);
		// The window is inclusive with 300000 ms on each side. For example, extraTime 1000000 accepts
		// a current time from 700000 to 1300000.
		if (extraTime-5*60*1000 <= time && extraTime+5*60*1000 >= time) {//Wenn aktuelle Zeit innerhalb 5 Min > wecker starten
			apiClient = new GoogleApiClient.Builder(context).addConnectionCallbacks(new WearConnectionCallbacks(this, context, intent)).addOnConnectionFailedListener(new WearConnectionFailedListener(this, context, intent)).addApi(Wearable.API).build();
			apiClient.connect();
		}
	}
	final void launchWeckActivity(Context context, Intent intent) {
		Logger.logDebug("WeckerStarter");
		prefs = context.getSharedPreferences("com.cyrovik.schlummern", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		this.context = context;
		// The intent must carry extras, because getExtras is dereferenced. A missing "AlarmId" key
		// gives 0.
		alarmId = intent.getExtras().getInt("AlarmId");
		Logger.logDebug("ID!!:" + alarmId);

		//Feiertag prüfen
		boolean ft = this.context.getSharedPreferences("com.cyrovik.alarms",
				Context.MODE_PRIVATE)
				.getBoolean("Alarm" + alarmId + "Feiertag", false);
		// The stored holiday flag blocks the launch only when isHoliday also returns true.
		if (ft) {
			ft = isHoliday();
		}

		if (!ft) {
			//Schlummerzähler zurücksetzen
			editor.putInt("Alarm" + alarmId + "Schlummer", 0);
			// commit writes synchronously, so the reset counter is stored before WeckActivity is
			// started.
			editor.commit();
			Intent weckIntent = new Intent(context, WeckActivity.class);
			// NEW_TASK is needed to start an activity from a receiver's context, and CLEAR_TASK
			// replaces any existing task with a fresh alarm screen.
			weckIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_CLEAR_TASK
					| Intent.FLAG_ACTIVITY_TASK_ON_HOME
					| Intent.FLAG_FROM_BACKGROUND);
			weckIntent.putExtra("AlarmId", alarmId);
			weckIntent.putExtra("wear", true);
			context.startActivity(weckIntent);
			apiClient.disconnect();
		}
	}

	private boolean isHoliday() {
		return false;
	}
}
