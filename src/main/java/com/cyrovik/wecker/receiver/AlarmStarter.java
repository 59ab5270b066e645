/*
 * Runs when a scheduled alarm fires: it wakes the screen and checks that the time carried in
 * ExtraTime is within five minutes of now. It then resets that alarm's snooze counter and shows
 * the alarm as AlarmSnoozeStarter does. A firing too early or too late calls
 * AlarmService.refreshAlarms instead and shows nothing.
 */
package com.cyrovik.wecker.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import com.cyrovik.wecker.Log_;
import com.cyrovik.wecker.activity.AlarmActivity;
import com.cyrovik.wecker.service.AlarmBackgroundService;
import com.cyrovik.wecker.service.AlarmService;

public class AlarmStarter extends BroadcastReceiver{

    private static final String TAG = "AlarmStarter";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.w(TAG, "ALARMSTARTER");


        PowerManager mgr = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = mgr.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "wecker:alarmstarter");
        wakeLock.acquire(10000);



        int id = intent.getIntExtra("AlarmId", -1);

        Log_.d(TAG, "ID!!:" + id, context);

        long extraTime;
        // 5 is a sentinel default: when ExtraTime is absent, or is exactly 5, the time check is
        // skipped; otherwise it is compared as epoch milliseconds.
        if ((extraTime = intent.getLongExtra("ExtraTime", 5)) != 5) {
            Log_.d(TAG, intent.getExtras().toString(), context);
            Log_.d(TAG, "EXTRA_TIME:" + extraTime, context);
            // Example: for an ExtraTime of 08:00:00.000, a receipt from 07:55:00.000 to
            // 08:05:00.000 inclusive passes; at 08:05:00.001, ExtraTime + 300000 is below now and
            // alarms are rescheduled.
            long now = System.currentTimeMillis();
            // more than 5 minutes away from now
            if (extraTime - 300000L > now || extraTime + 300000L < now) {
                //Zeit veraltert oder Zeit ist zu weit in der zukunft > neuschreiben!
                AlarmService.refreshAlarms(context);
                // Returning here skips both the snooze reset and the alarm display.
                return;
            }
        }
        SharedPreferences settings = context.getSharedPreferences("com.cyrovik.schlummern", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // Writes 0 under "Alarm" + id + "Schlummer", e.g. Alarm3Schlummer for id 3; commit writes
        // synchronously, before the activity or service starts.
        editor.putInt("Alarm" + id + "Schlummer", 0);
        editor.commit();

        // Same split as AlarmSnoozeStarter: the activity below API 28, the foreground service from
        // API 28 on.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            Intent alarmIntent = new Intent(context, AlarmActivity.class);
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
