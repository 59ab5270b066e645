/*
 * Wakes the screen and brings up the ringing alarm for the id in the AlarmId extra, through
 * AlarmActivity below API 28 or through the foreground AlarmBackgroundService from API 28 on.
 * Unlike AlarmStarter, it neither checks an ExtraTime extra nor resets the alarm's snooze counter.
 */
package com.cyrovik.wecker.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import com.cyrovik.wecker.Log_;
import com.cyrovik.wecker.activity.AlarmActivity;
import com.cyrovik.wecker.service.AlarmBackgroundService;

public class AlarmSnoozeStarter extends BroadcastReceiver{

    private static final String TAG = "AlarmSnoozeStarter";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.w(TAG, "ALARMSTARTER");


        PowerManager mgr = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        // ACQUIRE_CAUSES_WAKEUP turns the dim screen on, and ON_AFTER_RELEASE keeps it on briefly
        // after release; the 10000 ms timeout lets the lock end by itself after ten seconds.
        PowerManager.WakeLock wakeLock = mgr.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "wecker:alarmstarter");
        wakeLock.acquire(10000);



        // When the extra is missing, -1 is passed on unchanged to the activity or service.
        int id = intent.getIntExtra("AlarmId", -1);

        Log_.d(TAG, "ID!!:" + id, context);

        // Below API 28 the alarm screen opens directly; from API 28 on, a foreground service is
        // started instead.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            Intent alarmIntent = new Intent(context, AlarmActivity.class);
            // NEW_TASK is required to start an activity from a receiver context; NO_HISTORY and
            // EXCLUDE_FROM_RECENTS keep the alarm screen out of the back stack and the recent apps
            // list.
            alarmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_NO_HISTORY |
                    Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            alarmIntent.putExtra("AlarmId", id);

            Log_.d(TAG, "Start activity", context);

            context.startActivity(alarmIntent);
        }else{
            Intent serviceIntent = new Intent(context, AlarmBackgroundService.class);
            serviceIntent.putExtra("AlarmId", id);

            context.startForegroundService(serviceIntent);
        }
    }

}
