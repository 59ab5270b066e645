/*
 * Restarts alarm handling when a broadcast arrives, without checking the intent's action. Below
 * API 26 it starts AlarmService under a wakeful wake lock; from API 26 on it schedules AlarmJob.
 * In both cases it then sets up the repeating refresh through JobHelper.
 */
package com.cyrovik.wecker.receiver;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.legacy.content.WakefulBroadcastReceiver;

import com.cyrovik.wecker.Log_;
import com.cyrovik.wecker.helper.JobHelper;
import com.cyrovik.wecker.job.AlarmJob;
import com.cyrovik.wecker.service.AlarmService;

public class BootReceiver extends WakefulBroadcastReceiver {

    private static final String TAG = "BootReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log_.d(TAG, "BootReceiver: onReceive()", context);

        Intent alarmServiceIntent = new Intent(context, AlarmService.class);
        // Below API 26 the service is started directly under a wake lock; from 26 on, a one-shot
        // job with id JOB_ID_BOOT_COMPLETE runs AlarmJob within 60 s.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            startWakefulService(context, alarmServiceIntent);
        }else{

            JobScheduler js = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            JobInfo.Builder builder = new JobInfo.Builder(AlarmJob.JOB_ID_BOOT_COMPLETE, new ComponentName(context, AlarmJob.class));
            // With no other constraints, the 60000 ms deadline makes the job run at the latest one
            // minute after scheduling; scheduling again with the same job id replaces a pending
            // one.
            builder.setOverrideDeadline(60000L);
            js.schedule(builder.build());
        }
        // Runs after both branches, so the repeating schedule is set at every API level.
        JobHelper.scheduleRepeatingAlarmService(context);
    }
}
