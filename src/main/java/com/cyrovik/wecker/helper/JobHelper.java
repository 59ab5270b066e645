/*
 * Schedules background work for alarms. The daily alarm repeater and alarm refreshes go to
 * AlarmRepeaterReceiver through AlarmManager before Android O, and run as AlarmJob jobs from O on.
 * Job scheduling goes through scheduleJob. If the scheduler refuses a job, scheduleJob cancels the
 * provider jobs whose ids are saved in preferences under "jobIds" and calls the public method once
 * more, and a static flag stops a second retry. scheduleProviderJob starts ProviderService
 * directly and falls back to a ProviderJob only if that start throws.
 */
package com.cyrovik.wecker.helper;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.PersistableBundle;
import android.preference.PreferenceManager;

import com.cyrovik.wecker.Log_;
import com.cyrovik.wecker.job.AlarmJob;
import com.cyrovik.wecker.job.ProviderJob;
import com.cyrovik.wecker.receiver.AlarmRepeaterReceiver;
import com.cyrovik.wecker.service.ProviderService;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

public class JobHelper
{
    private static final int JOB_ID_BIRTHDAY = 59;
    /**
     * Fixed id, so a new provider fallback job replaces one still pending under the same id.
     */
    private static final int JOB_ID_PROVIDER = 60;


    /**
     * Before O this is an inexact daily alarm at the next 12:00; from O it is a periodic job with
     * id JOB_ID_ALARM_REPEATER.
     */
    public static void scheduleRepeatingAlarmService(final Context context)
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
        {
            Calendar cal = Calendar.getInstance();
            Intent repeaterIntent = new Intent(context, AlarmRepeaterReceiver.class);
            // Both pre-O methods build this same broadcast with the same request code, so
            // FLAG_UPDATE_CURRENT hands back one shared PendingIntent.
            PendingIntent pending = PendingIntent.getBroadcast(context, 67845636, repeaterIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            cal.setTimeInMillis(System.currentTimeMillis());
            cal.set(Calendar.HOUR_OF_DAY, 12);
            cal.set(Calendar.MINUTE, 0);

            // Seconds are kept from the current time. At 14:30 today's 12:00 has passed, so the
            // first alarm is tomorrow at 12:00. At 09:15 it is today at 12:00.
            if (cal.getTimeInMillis() < System.currentTimeMillis())
                cal.add(Calendar.DAY_OF_YEAR, 1);

            AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // Inexact, so the system may move each daily firing to group it with other alarms.
            alarm.setInexactRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(),
                    AlarmManager.INTERVAL_DAY, pending);

        }
        else
        {
            JobInfo.Builder builder = new JobInfo.Builder(AlarmJob.JOB_ID_ALARM_REPEATER, new ComponentName(context,
                    AlarmJob.class));
            // The system picks when in each one-day period the job runs.
            builder.setPeriodic(AlarmManager.INTERVAL_DAY);

            // On failure, provider jobs are cancelled to free slots and the same scheduling is
            // tried again once.
            scheduleJob(context, builder.build(), new Runnable()
            {
                @Override
                public void run()
                {
                    scheduleRepeatingAlarmService(context);
                }
            });
        }

    }

    public static void scheduleAlarmRefreshWithDelay(final Context context)
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
        {
            Calendar cal = Calendar.getInstance();
            Intent repeaterIntent = new Intent(context, AlarmRepeaterReceiver.class);
            PendingIntent pending = PendingIntent.getBroadcast(context, 67845636, repeaterIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            cal.setTimeInMillis(System.currentTimeMillis());
            // 40000 ms is 40 seconds from now, and the alarm fires once.
            cal.add(Calendar.MILLISECOND, 40000);
            AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarm.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pending);
        }
        else
        {
            JobInfo.Builder builder = new JobInfo.Builder(AlarmJob.JOB_ID_ALARM_REFRESH, new ComponentName(context,
                    AlarmJob.class));
            // The job runs no sooner than 10 s and no later than 40 s after scheduling.
            builder.setMinimumLatency(1000 * 10);
            builder.setOverrideDeadline(1000 * 40);

            scheduleJob(context, builder.build(), new Runnable()
            {
                @Override
                public void run()
                {
                    scheduleAlarmRefreshWithDelay(context);
                }
            });
        }

    }

    public static void scheduleAlarmRefresh(final Context context)
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
        {
            Intent intent = new Intent(context, AlarmRepeaterReceiver.class);
            // Runs the repeater right away instead of scheduling it.
            context.sendBroadcast(intent);
        }
        else
        {
            // Shares JOB_ID_ALARM_REFRESH with the delayed refresh, so scheduling either replaces a pending one
            // of the other.
            JobInfo.Builder builder = new JobInfo.Builder(AlarmJob.JOB_ID_ALARM_REFRESH, new ComponentName(context,
                    AlarmJob.class));
            // No minimum delay, and the job runs within 10 s at the latest.
            builder.setOverrideDeadline(1000 * 10);
            scheduleJob(context, builder.build(), new Runnable()
            {
                @Override
                public void run()
                {
                    scheduleAlarmRefresh(context);
                }
            });

        }
    }

    /**
     * Static, and true only while the retry runs, so a nested scheduleJob failure does not retry
     * again. The finally block resets it even if the retry throws.
     */
    private static boolean retrying;

    /**
     * Schedules the job; if the scheduler refuses it, the provider jobs are cancelled and the runnable is run
     * once: a refusal during that retry is only logged.
     */
    private static void scheduleJob(Context context, final JobInfo jobInfo, final Runnable errorRunnable)
    {
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);

        try
        {
            // The scheduler reports a refusal by throwing IllegalStateException.
            jobScheduler.schedule(jobInfo);
        }
        catch (IllegalStateException e)
        {
            Log_.e(e, context);
            if (errorRunnable != null && !retrying)
            {
                // Cancels provider jobs to make room before the single retry.
                cancelAllProviderJobs(context);
                retrying = true;
                try
                {
                    errorRunnable.run();
                }
                finally
                {
                    retrying = false;
                }
            }
        }
    }

    public static void cancelAllProviderJobs(Context context)
    {
        // JobScheduler exists only from Lollipop on, so older versions cancel nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // Ids are saved as strings and parsed one by one, so a non-numeric entry would throw
            // NumberFormatException. With no saved set nothing is cancelled, and the saved set
            // itself stays unchanged.
            Set<String> jobIds = prefs.getStringSet("jobIds", new HashSet<String>());

            for (String jobId : jobIds)
            {
                jobScheduler.cancel(Integer.valueOf(jobId));
            }
        }
    }

    public static void scheduleProviderJob(Context context, long time, int id)
    {
        try
        {
            Intent providerIntent = new Intent(context, ProviderService.class);
            providerIntent.putExtra("ExtraTime", time);
            providerIntent.putExtra("AlarmId", id);
            // From O, starting a service while the app is in the background throws
            // IllegalStateException, which leads to the job fallback.
            context.startService(providerIntent);
        } catch (IllegalStateException e) {
            Log_.e(e, context);
            // the service could not be started, so run the provider as a job instead
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                PersistableBundle extras = new PersistableBundle();
                // The alarm id is the only extra the job receives.
                extras.putInt("AlarmId", id);

                JobInfo.Builder builder = new JobInfo.Builder(JOB_ID_PROVIDER, new ComponentName(context, ProviderJob.class));
                builder.setExtras(extras);
                // The job runs within 20 s, needs some network connection and is not kept across
                // reboots.
                builder.setOverrideDeadline(20000);
                builder.setPersisted(false);
                builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
                // A null runnable means a refusal is only logged, with no cancelling and no retry.
                scheduleJob(context, builder.build(), null);
            }
        }
    }
}
