/*
 * Reads the alarm id from the job extras, runs ProviderService's work for it on a new background
 * thread, and reports completion to the job scheduler once that work returns.
 */
package com.cyrovik.wecker.job;

import android.app.job.JobParameters;
import android.app.job.JobService;

import com.cyrovik.wecker.Log_;
import com.cyrovik.wecker.service.ProviderService;

public class ProviderJob extends JobService {
    private static final String TAG = "ProviderJob";

    public ProviderJob() {
    }

    @Override
    public boolean onStartJob( final JobParameters params) {
        // If the extras hold no "AlarmId" entry, -1 is used and passed on to ProviderService
        // unchanged.
        final int alarmId = params.getExtras().getInt("AlarmId", -1);
        Log_.d(TAG, "Jobservice startet alarmId:" + alarmId + " " + params,this);
        //The provider work runs off the main thread; the job is finished when it is done
        new Thread() {
            @Override
            public void run() {
                ProviderService.startWorking(ProviderJob.this,alarmId,null);
                Log_.d(TAG, "Job finished",ProviderJob.this);
                jobFinished(params, false);
            }
        }.start();

        // Returning true keeps the job open until the thread calls jobFinished; if the system
        // stops it first, onStopJob returns false, so it is not rescheduled.
        return true;

    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Log_.d(TAG, "Job must stop " + params,this);
        return false;
    }
}
