/*
 * Shows a foreground snooze notification with a progress bar and refreshes it every second until
 * the stored snooze wake-up time has passed. onStartCommand loads the alarm id, its display name
 * and the snooze duration from default shared preferences, records the start time and starts a
 * Handler loop. Each tick either redraws the notification through updateNotification or stops the
 * service. The wake-up time itself is read from preferences again on every tick, so changing it
 * there moves the end of the loop.
 */
package com.cyrovik.wecker.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.cyrovik.wecker.ContextWrapper;
import com.cyrovik.wecker.Log_;
import com.cyrovik.wecker.MyApplication;
import com.cyrovik.wecker.Var;
import com.cyrovik.wecker.alarm.Alarm;
import com.cyrovik.wecker.helper.NotificationHelper;

public class ProgressService extends Service {

    private static final String TAG = "ProgressService";

    /**
     * name, id, start and snoozeDuration are set in onStartCommand and read on each tick through
     * updateNotification.
     */
    private String name;
    private int id;
    private long start;
    private int snoozeDuration;

    public ProgressService() {
    }

    public ProgressService(String name) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log_.d(TAG, "ProgressService", this);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // -5 is the fallback id when no "NotiPid" value has been stored.
        id = sharedPref.getInt("NotiPid", -5);
        Alarm alarm = new Alarm(id, -1, this, false);
        name = alarm.getDisplayName();
        snoozeDuration = sharedPref.getInt("Schlummerzeit", Var.DEFAULT_SCHLUMMERZEIT);

        //Start progress bar
        start = System.currentTimeMillis();
        startForeground(NotificationHelper.SNOOZE_NOTIFICATION_CODE, NotificationHelper.showSnoozeNotification(this, name, id));

        //Update progress bar every second
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                //Check if time is over
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ProgressService.this);
                // A missing value reads as 0, which ends the loop on the first tick.
                if(sharedPref.getLong("snoozeWakeUpTime", 0) > System.currentTimeMillis()) {
                    updateNotification();
                    handler.postDelayed(this, 1000);
                } else {
                    stopForeground(true);
                    //Stop service
                    stopSelf();
                }
            }
        }, 1000);
        return START_NOT_STICKY;
    }

    private void updateNotification() {
        // Elapsed whole seconds since the start, truncated: 90,500 ms gives 90.
        int time = (int)((System.currentTimeMillis() - start) / 1000);
        NotificationHelper.showSnoozeNotificationWithProgress(this, name, id, time, snoozeDuration);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(ContextWrapper.wrap(base, Var.getLocaleFromString(MyApplication.language)));
    }

}
