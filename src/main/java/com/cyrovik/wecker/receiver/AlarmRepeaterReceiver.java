/*
 * Handles a broadcast asking for the alarm schedule to be refreshed, either at once or only when
 * AlarmService.isMinRefreshTime allows it. The work goes to AlarmService below API 26, or to a job
 * through JobHelper from API 26 on.
 */
package com.cyrovik.wecker.receiver;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.legacy.content.WakefulBroadcastReceiver;

import com.cyrovik.wecker.Log_;
import com.cyrovik.wecker.helper.JobHelper;
import com.cyrovik.wecker.service.AlarmService;

public class AlarmRepeaterReceiver extends WakefulBroadcastReceiver {

    private static final String TAG = "AlarmRepeaterReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log_.d(TAG, "AlarmRepeaterReceiver: onReceive()", context);

        Intent alarmServiceIntent = new Intent(context, AlarmService.class);
        // A missing extra counts as forced, so only senders that put forceRefresh=false are held
        // to the minimum refresh time check.
        boolean forced = intent.getBooleanExtra("forceRefresh", true);
        if(forced || AlarmService.isMinRefreshTime(context)) {
            // From API 26 on, a background service may not be started, so the refresh job runs
            // AlarmService.doWork instead.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) startWakefulService(context, alarmServiceIntent);
            else JobHelper.scheduleAlarmRefresh(context);
        }
    }

}
