/*
 * Runs AlarmService's work synchronously each time the system starts this job, and exposes the
 * three job ids (56, 57, 58) that callers use to schedule it.
 */
package com.cyrovik.wecker.job;

import android.app.job.JobParameters;
import android.app.job.JobService;

import com.cyrovik.wecker.Log_;
import com.cyrovik.wecker.service.AlarmService;

public class AlarmJob extends JobService {
    private static final String TAG = "AlarmJob";

    public static final int JOB_ID_ALARM_REPEATER = 57;
    public static final int  JOB_ID_ALARM_REFRESH = 58;
    public static final int  JOB_ID_BOOT_COMPLETE =56;
    public AlarmJob() {
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        Log_.d(TAG, "AlarmJob  started" + params,this);
        // doWork runs on the thread that calls onStartJob; the job is marked finished straight
        // after, and returning false tells the system that no work is still pending.
        AlarmService.doWork(this);
        jobFinished(params, false);
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Log_.d(TAG, "Job must stop " + params,this);
        // Returning false asks the system not to reschedule a job it had to stop.
        return false;
    }
}
