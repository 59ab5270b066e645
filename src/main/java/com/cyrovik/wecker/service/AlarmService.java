/*
 * Turns the alarms kept per id in the "com.cyrovik.alarms" preferences into AlarmManager ring
 * alarms for AlarmStarter, plus a provider start ahead of each ring through ProviderService,
 * ProviderJob or JobHelper, after cancelling the seven weekday slots that id may hold. doWork
 * visits ids 0 to "Anzahl" and collects the JobScheduler ids it creates into the default
 * preferences' "jobIds" set; it also re-arms a daily midnight broadcast to
 * NotificationUpdateReceiver and stamps "LastRefresh", and onHandleIntent runs it under a partial
 * wake lock. setAlarm, deleteAlarm and the per-date methods write the preferences first and then
 * call refreshAlarms, which compares "LastRefresh" with minRefreshWait to choose an immediate or a
 * delayed JobHelper refresh. Per-date overrides are a string set of "day.month.year" keys plus one
 * value per date, either "ignore" or "hour:minute", which setSingleAlarm consults when it picks
 * each ring date.
 */
package com.cyrovik.wecker.service;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.PersistableBundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.cyrovik.wecker.ContextWrapper;
import com.cyrovik.wecker.Log_;
import com.cyrovik.wecker.MyApplication;
import com.cyrovik.wecker.Var;
import com.cyrovik.wecker.activity.MainActivity;
import com.cyrovik.wecker.helper.JobHelper;
import com.cyrovik.wecker.helper.NotificationHelper;
import com.cyrovik.wecker.job.ProviderJob;
import com.cyrovik.wecker.receiver.AlarmStarter;
import com.cyrovik.wecker.receiver.NotificationUpdateReceiver;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Schedules the alarms stored in the "com.cyrovik.alarms" preferences, whose keys have the form
 * "Alarm<id><field>", with AlarmManager and provider jobs. As an IntentService it performs one
 * full refresh per intent.
 */
public class AlarmService extends IntentService {
    private static final String TAG = "AlarmService";

    /**
     * Compared with the stored "LastRefresh" by refreshAlarms and isMinRefreshTime: with 10000, a
     * refresh asked for 4 s after the last one is deferred, and one asked for 12 s after runs at
     * once.
     */
    private static long minRefreshWait = 10000; // Kann für debug dienste verändert werden
    /**
     * shouldAlarmBeDeactivated turns a non-repeating alarm off once its "LastAlarm" lies more than
     * this long in the past; with "LastAlarm" at 07:00:00, a pass at 07:00:45 keeps it and one at
     * 07:01:01 clears "Aktiviert".
     */
    private static final long TIME_TO_DEACTIVATE_ALARM = 60000; //Ms bis ein Alarm deaktiviert wird, der sich seit X Ms nicht klingelt

    /**
     * Subtracted from each ring time to get the provider start: a ring at 07:00 gives 06:55, and a
     * ring at 00:03 gives 23:58 of the previous weekday, which then also selects the provider
     * request code and job id.
     */
    private static final long TIME_PROVIDER_SERVICE_BEFORE_RINGING = 5 * 60000; //5 min vorher wird der Providerservice gestartet


    /**
     * No-argument constructor that the system uses to create the service; the name is given to the
     * IntentService worker thread.
     */
    public AlarmService() {
        super("AlarmService");
    }

    public AlarmService(String name) {
        super(name);
    }


    /**
     * Full rescheduling pass. "LastRefresh" is stamped before and after the alarms are processed,
     * so a refreshAlarms call arriving meanwhile or right after sees a recent refresh and takes
     * its delayed path. When "Anzahl" was never written, the method returns before touching jobs,
     * the daily broadcast or the counters.
     */
    public static void doWork(Context context) {
        // Filled by setSingleAlarm with the ids of jobs it hands to JobScheduler during this pass;
        // afterwards it replaces the stored "jobIds" set rather than being merged with it.
        Set<String> jobIds = new HashSet<String>();

        SharedPreferences SPSysteminformation = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = SPSysteminformation.edit();
        edit.putLong("LastRefresh", System.currentTimeMillis());
        edit.commit();

        SharedPreferences shared = context.getSharedPreferences("com.cyrovik.alarms", Context.MODE_PRIVATE);
        int anzahl = shared.getInt("Anzahl", -1);
        // A stored "Anzahl" of 0 still runs the loop once, for id 0.
        if(anzahl==-1){return;} //Es gibt keine alarme
        // Called before the loop, whose setSingleAlarm calls then schedule the provider jobs anew.
        JobHelper.cancelAllProviderJobs(context);
        // Covers ids 0 through "Anzahl" inclusive: with "Anzahl" 3 it visits 0, 1, 2 and 3, and
        // setAlarms skips ids whose "Exist" flag is false.
        for (int i = 0; i != anzahl + 1; i++) {
            Log_.d(TAG,"Alarm" + i + " von " + anzahl,context);
            setAlarms(context,i,jobIds,shared);
        }

        // Overwrites the previous "jobIds" with only the ids scheduled in this pass.
        SharedPreferences.Editor prefSettingsEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        prefSettingsEditor.putStringSet("jobIds", jobIds);
        prefSettingsEditor.commit();


        SharedPreferences SPSystem = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit2 = SPSystem.edit();
        edit2.putLong("LastRefresh", System.currentTimeMillis());
        edit2.commit();

        NotificationHelper.showAlarmsAreActiveNotification(context);




        // Runs after the loop, so lowering "Anzahl" cannot hide an id from this pass.
        minimizeMaxAlarms(context); //Maxanzal wieder runtersetzten (höchste id, alarm gitb esnicht mehr löschen

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Next local midnight: today at 00:00:00 is normally already past, so one day is added,
        // and a pass at 14:30 arms the broadcast for 00:00 of the next day.
        Calendar calendar = Calendar.getInstance();

        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        if(calendar.getTimeInMillis() < System.currentTimeMillis()){
            calendar.add(Calendar.DAY_OF_YEAR,1);
        }

        Intent updateIntent = new Intent(context,NotificationUpdateReceiver.class);
        // The fixed request code 82 and an unchanged intent yield the same PendingIntent on each
        // pass, so setRepeating replaces the earlier daily alarm instead of adding another one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context,82,updateIntent,PendingIntent.FLAG_UPDATE_CURRENT);

        // RTC_WAKEUP wakes the device at each midnight, repeating every INTERVAL_DAY.
        am.setRepeating(AlarmManager.RTC_WAKEUP,calendar.getTimeInMillis(),AlarmManager.INTERVAL_DAY,pendingIntent);

        SettingsSync.sync(context);

    }

    /**
     * Reschedules one id from its stored fields. Once the "Exist" flag is found, all seven weekday
     * slots of the id are cancelled before anything is set, so cleared days or a deactivated alarm
     * lose their old AlarmManager entries. An activated repeating alarm gets every selected
     * weekday; a one-time alarm gets only the weekdays accepted by isBefore.
     */
    private static void setAlarms(Context context,int alarmId, Set<String> jobIds, SharedPreferences shared){
        String prefix = "Alarm" + alarmId;
        if(!shared.getBoolean(prefix + "Exist", false)){
            return;
        }

        boolean aktiviert = shared.getBoolean(prefix + "Aktiviert", false);
        boolean wiederholen = shared.getBoolean(prefix + "Wiederholen", false);
        int stunde = shared.getInt(prefix + "Stunde", 0);
        int minute = shared.getInt(prefix + "Minute", 0);
        boolean montag = shared.getBoolean(prefix + "Montag", false);
        boolean dienstag = shared.getBoolean(prefix + "Dienstag", false);
        boolean mittwoch = shared.getBoolean(prefix + "Mittwoch", false);
        boolean donnerstag = shared.getBoolean(prefix + "Donnerstag", false);
        boolean freitag = shared.getBoolean(prefix + "Freitag", false);
        boolean samstag = shared.getBoolean(prefix + "Samstag", false);
        boolean sonntag = shared.getBoolean(prefix + "Sonntag", false);
        // Stays -1 when setAlarm never stored it; isBefore then rejects every future day, so a
        // one-time alarm sets nothing.
        long lastAlarm = shared.getLong(prefix + "LastAlarm", -1);
        // The cleared flag is committed and also copied into the local variable, so neither branch
        // below schedules anything for this id.
        if (AlarmService.shouldAlarmBeDeactivated(alarmId, shared)) {
            SharedPreferences.Editor editor = shared.edit();
            editor.putBoolean(prefix + "Aktiviert", false);
            editor.commit();
            aktiviert = false;
        }

        // Runs for every existing id, even an inactive one, so a refresh after deactivation
        // removes its pending ring and provider intents.
        AlarmService.cancelAlarm(context, alarmId);
        if (aktiviert && wiederholen) {
            if (montag) AlarmService.setSingleAlarm(context, Calendar.MONDAY, stunde, minute, alarmId, jobIds);
            if (dienstag) AlarmService.setSingleAlarm(context, Calendar.TUESDAY, stunde, minute, alarmId, jobIds);
            if (mittwoch) AlarmService.setSingleAlarm(context, Calendar.WEDNESDAY, stunde, minute, alarmId, jobIds);
            if (donnerstag) AlarmService.setSingleAlarm(context, Calendar.THURSDAY, stunde, minute, alarmId, jobIds);
            if (freitag) AlarmService.setSingleAlarm(context, Calendar.FRIDAY, stunde, minute, alarmId, jobIds);
            if (samstag) AlarmService.setSingleAlarm(context, Calendar.SATURDAY, stunde, minute, alarmId, jobIds);
            if (sonntag) AlarmService.setSingleAlarm(context, Calendar.SUNDAY, stunde, minute, alarmId, jobIds);
        } else if (aktiviert) {
            // One-time alarm: a day is set only while its next occurrence lies before "LastAlarm"
            // plus two minutes. Created on a Monday at 10:00 for Tuesday and Thursday at 07:00,
            // "LastAlarm" is Thursday 07:00; a pass on Wednesday finds Tuesday's next occurrence a
            // week away and skips it, while Thursday 07:00 is still set.
            if (montag) {
                if (AlarmService.isBefore(context, Calendar.MONDAY, stunde, minute, lastAlarm))
                    AlarmService.setSingleAlarm(context, Calendar.MONDAY, stunde, minute, alarmId, jobIds);
            }
            if (dienstag) {
                if (AlarmService.isBefore(context, Calendar.TUESDAY, stunde, minute, lastAlarm))
                    AlarmService.setSingleAlarm(context, Calendar.TUESDAY, stunde, minute, alarmId, jobIds);
            }
            if (mittwoch) {
                if (AlarmService.isBefore(context, Calendar.WEDNESDAY, stunde, minute, lastAlarm))
                    AlarmService.setSingleAlarm(context, Calendar.WEDNESDAY, stunde, minute, alarmId, jobIds);
            }
            if (donnerstag) {
                if (AlarmService.isBefore(context, Calendar.THURSDAY, stunde, minute, lastAlarm))
                    AlarmService.setSingleAlarm(context, Calendar.THURSDAY, stunde, minute, alarmId, jobIds);
            }
            if (freitag) {
                if (AlarmService.isBefore(context, Calendar.FRIDAY, stunde, minute, lastAlarm))
                    AlarmService.setSingleAlarm(context, Calendar.FRIDAY, stunde, minute, alarmId, jobIds);
            }
            if (samstag) {
                if (AlarmService.isBefore(context, Calendar.SATURDAY, stunde, minute, lastAlarm))
                    AlarmService.setSingleAlarm(context, Calendar.SATURDAY, stunde, minute, alarmId, jobIds);
            }
            if (sonntag) {
                if (AlarmService.isBefore(context, Calendar.SUNDAY, stunde, minute, lastAlarm))
                    AlarmService.setSingleAlarm(context, Calendar.SUNDAY, stunde, minute, alarmId, jobIds);
            }
        }
        // Written for every existing id after each rescheduling, whichever branch ran and even
        // when nothing was set.
        SharedPreferences.Editor editor = shared.edit();
        editor.putBoolean(prefix + "alarmSynced",true);
        editor.commit();
    }


    /**
     * Ignores the intent's contents: every intent queued to this IntentService causes the same
     * full doWork pass on its worker thread, one after another. The partial wake lock keeps the
     * CPU running for the pass.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Log_.d(TAG,"AlarmSErvice: onHandleIntent()",this);
        PowerManager manager = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = manager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "wlAlarmmService");
        wakeLock.acquire();
        AlarmService.doWork(this);
        wakeLock.release();
    }


    /**
     * Copies every stored value of this alarm under a new free id, schedules the copy and returns
     * that id. String sets are read again through getStringSet; any other value type throws
     * IllegalStateException.
     */
    public static int copyAlarm(Context context, int alarmId){
        String prefix = "Alarm" + alarmId;
        SharedPreferences sp = context.getSharedPreferences("com.cyrovik.alarms", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        Map<String,?> all = sp.getAll();
        Set<String> keys = all.keySet();
        // getFreeId may already commit a raised "Anzahl" and "OldAnz" before the copy is written;
        // the "Exist" key is copied like any other, and that is what makes the new id count as
        // existing.
        int newId = AlarmService.getFreeId(context);
        String newPrefix = "Alarm" + newId;
        for(String key : keys){
            // Keeps only the keys of this id: for prefix "Alarm1" the pattern accepts "Alarm1"
            // followed by nothing or by a non-digit, so "Alarm1Name" is copied but "Alarm12Name"
            // is not.
            if(key.matches(prefix + "(\\D.*)?")){
                // The suffix after the prefix is kept, so "Alarm3Stunde" becomes "Alarm7Stunde"
                // when the new id is 7; the per-date keys and "LastAlarm" are copied the same way.
                String end = key.substring(prefix.length());
                Object value = all.get(key);
                if(value instanceof String){
                    editor.putString(newPrefix + end,(String)value);
                }else if(value instanceof Boolean){
                    editor.putBoolean(newPrefix + end,(Boolean)value);
                }else if(value instanceof Long){
                    editor.putLong(newPrefix + end,(Long) value);
                }else if(value instanceof Float){
                    editor.putFloat(newPrefix + end,(Float) value);
                }else if(value instanceof Integer){
                    editor.putInt(newPrefix + end, (Integer) value);
                }else if(value instanceof Set){
                    editor.putStringSet(newPrefix + end,sp.getStringSet(prefix + end,null));
                }else{
                    throw new IllegalStateException("Illegal type " + value.getClass() + " ("+value+")");
                }
            }
        }
        // Committed before scheduling because setAlarms reads the copy back from the preferences;
        // the copy is scheduled at once and its job ids are merged into "jobIds".
        editor.commit();
        setAlarms(context, newId);
        return newId;
    }




    /**
     * Takes a preferences instance so that setAlarms can pass its own. Repeating alarms, inactive
     * alarms and alarms with "LastAlarm" -1 are never deactivated.
     */
    public static boolean shouldAlarmBeDeactivated(int alarmId,SharedPreferences sp){
        String prefix = "Alarm" + alarmId;
        long letzterAlarm = sp.getLong(prefix+"LastAlarm", -1);
        boolean aktiviert = sp.getBoolean(prefix + "Aktiviert", false);
        boolean wiederholen = sp.getBoolean(prefix + "Wiederholen", false);
        return (aktiviert && !wiederholen && letzterAlarm != -1 && letzterAlarm + TIME_TO_DEACTIVATE_ALARM < System.currentTimeMillis());
    }

    /**
     * Same test without the 60 s buffer: true as soon as the current time has passed "LastAlarm",
     * already at 07:00:01 for a "LastAlarm" of 07:00:00.
     */
    public static boolean shouldAlarmBeDeactivatedIgnorePuffer(int alarmId,Context context){
        SharedPreferences sp = context.getSharedPreferences("com.cyrovik.alarms", Context.MODE_PRIVATE);
        String prefix = "Alarm" + alarmId;
        long letzterAlarm = sp.getLong(prefix+"LastAlarm", -1);
        boolean aktiviert = sp.getBoolean(prefix + "Aktiviert", false);
        boolean wiederholen = sp.getBoolean(prefix + "Wiederholen", false);
        return (aktiviert && !wiederholen && letzterAlarm != -1 && letzterAlarm < System.currentTimeMillis());
    }


    /**
     * tag is a Calendar DAY_OF_WEEK value (1 = Sunday to 7 = Saturday).
     * Returns the computed ring time, also when the day is ignored and nothing was set.
     */
    private static Calendar setSingleAlarm(Context context, int tag, int stunde, int minute, int alarmId, Set<String> jobIds) {
        Log_.d(TAG, "SetSingleAlarm", context);
        AlarmManager am = (AlarmManager) (context.getSystemService(Context.ALARM_SERVICE));
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(Calendar.DAY_OF_WEEK, tag);
        calendar.set(Calendar.SECOND, 0);
        // DAY_OF_WEEK is set within the current week. A special wake-up time stored for that date
        // replaces the weekday's time, and a date whose ring time is past, or this very moment, is
        // moved one week ahead with that date's own time. The result is always in the future.
        while (true) {
            // getWakeUpTimeOnDay gives the special time stored for that date, or the normal time
            // when the weekday is selected. It gives null for an ignored date, an inactive alarm
            // or an unselected weekday, and then the passed hour and minute are used. Example:
            // "6:30" stored for the date moves a 07:00 ring to 06:30 for that week only.
            int[] wakeUpTime = getWakeUpTimeOnDay(context, alarmId, calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.MONTH), calendar.get(Calendar.YEAR));
            calendar.set(Calendar.HOUR_OF_DAY, wakeUpTime != null ? wakeUpTime[0] : stunde);
            calendar.set(Calendar.MINUTE, wakeUpTime != null ? wakeUpTime[1] : minute);
            // Must be strictly later than now: a ring time equal to the current moment is pushed a
            // week ahead.
            if (calendar.getTimeInMillis() > System.currentTimeMillis()) {
                break;
            }
            calendar.add(Calendar.DAY_OF_YEAR, 7);
        }
        // Checked on the final date, after any week shift. Because cancelAlarm already ran, an
        // ignored date leaves this weekday without a ring or provider entry in this pass.
        if(!isAlarmIgnored(context,alarmId,calendar.get(Calendar.DAY_OF_MONTH),calendar.get(Calendar.MONTH),calendar.get(Calendar.YEAR))) {
            long timeInMillis = calendar.getTimeInMillis();
            // The request code comes from the weekday of the ring time, which equals tag because
            // only whole weeks were added; FLAG_UPDATE_CURRENT replaces the extras of an earlier
            // intent in the same slot.
            PendingIntent pi = getPendingIntentForAlarm(context, alarmId,
                    timeInMillis);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // The current next alarm clock is only logged.
                AlarmManager.AlarmClockInfo nextAlarmClockInfo = am.getNextAlarmClock();
                if (nextAlarmClockInfo != null) {
                    final String nextPrevAlarmTime = android.text.format.DateFormat.format(android.text.format.DateFormat.getBestDateTimePattern(Locale.getDefault(), "yyyy.MM.dd G 'at' HH:mm:ss zzz"), nextAlarmClockInfo.getTriggerTime()).toString();
                    Log_.d(TAG, "nextPrevAlarm:" + nextPrevAlarmTime, context);
                }
                // The show intent opens MainActivity, and all alarms share request code 111 for
                // it.
                AlarmManager.AlarmClockInfo alarmClockInfo = new AlarmManager.AlarmClockInfo(calendar.getTimeInMillis(), PendingIntent.getActivity(context, 111, new Intent(context, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT));
                am.setAlarmClock(alarmClockInfo, pi);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // setExact keeps the exact time on KitKat and later, where set may be deferred;
                // before KitKat, set already fires at the exact time.
                am.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pi);
            } else {
                am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pi);
            }

            Calendar minProviderService = Calendar.getInstance();
            minProviderService.setTimeInMillis(calendar.getTimeInMillis() - TIME_PROVIDER_SERVICE_BEFORE_RINGING);

            Intent providerIntent = new Intent(context, ProviderService.class);
            providerIntent.putExtra("ExtraTime", timeInMillis);
            providerIntent.putExtra("AlarmId", alarmId);
            // Uses the same code scheme as the job id below, with the weekday of the provider
            // start: alarm 5 ringing Monday at 07:00 starts its provider Monday at 06:55, giving
            // 7562 + 5 + 2 * 1000 = 9567. cancelAlarm rebuilds these codes for weekdays 1 to 7.
            PendingIntent ppi = PendingIntent.getService(context, 7562 + alarmId + (minProviderService.get(Calendar.DAY_OF_WEEK) * 1000), providerIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            // Only a provider start more than 36 s ahead is scheduled here. When the alarm is set
            // at 06:57 for 07:00, the provider time 06:55 is already past, diff is negative, and
            // JobHelper receives the ring time instead.
            final long diff = minProviderService.getTimeInMillis() - System.currentTimeMillis();
            if (diff > 36000) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
                    PersistableBundle bundle = new PersistableBundle();
                    bundle.putInt("AlarmId", alarmId);
                    final long wartezeitJob = 60 * 1000;
                    // The job window opens at the provider time and closes one minute later; if
                    // the provider time is more than 15 minutes ahead, the window opens 15 minutes
                    // early instead. A provider time two hours ahead gives a minimum latency of 1
                    // h 45 min and a deadline of 2 h 1 min, since max was taken before the
                    // reduction.
                    long millis = minProviderService.getTimeInMillis() - System.currentTimeMillis();
                    long max = millis + wartezeitJob;

                    int maxMin = 15 * 60 * 1000;
                    if (millis > maxMin) {
                        millis -= maxMin;
                    }

                    // The job id equals the provider request code, so scheduling again for the
                    // same alarm and provider weekday replaces the earlier job.
                    JobInfo.Builder builder = new JobInfo.Builder(7562 + alarmId + (minProviderService.get(Calendar.DAY_OF_WEEK) * 1000), new ComponentName(context, ProviderJob.class));
                    builder.setExtras(bundle);
                    builder.setMinimumLatency(millis);
                    builder.setOverrideDeadline(max);
                    // Not persisted, so the job does not survive a device reboot.
                    builder.setPersisted(false);
                    builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
                    JobInfo jobInfo = builder.build();
                    try {
                        // JobScheduler throws IllegalStateException when the app has too many jobs
                        // scheduled; the failure is logged and the id is not added to jobIds,
                        // while the ring alarm set above stays.
                        jobScheduler.schedule(jobInfo);
                        jobIds.add(String.valueOf(jobInfo.getId()));
                        Log_.d(TAG, "scheudle jobInfo with id " + jobInfo.getId() + " min " + millis + " max " + max + "  " + jobInfo, context);
                    } catch (IllegalStateException ex) {
                        ex.printStackTrace();
                        Log_.d(TAG, "More than 100 jobs are scheduled. :( More are not possible", context);
                    }
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // Below Lollipop the provider start is an AlarmManager alarm on the service
                    // PendingIntent built above.
                    am.setExact(AlarmManager.RTC_WAKEUP, minProviderService.getTimeInMillis(), ppi);
                } else {
                    am.set(AlarmManager.RTC_WAKEUP, minProviderService.getTimeInMillis(), ppi);
                }
            } else {
                JobHelper.scheduleProviderJob(context, timeInMillis, alarmId);
            }
        }else{
            // The logged date uses the zero-based Calendar month, the same form as the per-date
            // keys.
            Log.i(TAG,"Alarm "+alarmId+" soll am "+calendar.get(Calendar.DAY_OF_MONTH)+"."+calendar.get(Calendar.MONTH)+"."+calendar.get(Calendar.YEAR) + " ignoriert werden");
        }
        // The callers in setAlarms ignore the returned calendar.
        return calendar;
    }

    /**
     * Finds the next occurrence of the weekday and time from now, moving a strictly earlier time
     * one week ahead, and accepts it if it falls before letzterAlarm plus 2 minutes. Special
     * per-date times are not considered, and the context is used only for logging. With
     * letzterAlarm -1, any future occurrence fails.
     */
    private static boolean isBefore(Context c, int tag, int stunde, int minute, long letzterAlarm) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(Calendar.HOUR_OF_DAY, stunde);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.DAY_OF_WEEK, tag);
        if (calendar.getTimeInMillis() < System.currentTimeMillis()) {
            calendar.add(Calendar.DAY_OF_YEAR, 7);
        }
        Log_.d(TAG, "Wochentag:" + tag + "minute:" + minute + "Stunde:" + stunde + ";Zeit in ms:" + calendar.getTimeInMillis() + ";Akt:" + System.currentTimeMillis() + "max:" + letzterAlarm, c);
        return calendar.getTimeInMillis() < letzterAlarm + (2 * 60 * 1000);
    }



    /**
     * An id counts as existing only by its "Exist" flag; a deleted id keeps its "lastuse" key and
     * still returns false.
     */
    public static boolean existsAlarm(int id, Context c){
        SharedPreferences sp = c.getSharedPreferences("com.cyrovik.alarms",Context.MODE_PRIVATE);
        return sp.getBoolean("Alarm"+id+"Exist",false);
    }

    //Löscht, wenn es das der vorherige maximale alarm, die anzal in den sp um komplett zu löschen
    public static void removePrefsForAlarm(Context context, int aId){
        // When aId equals "Anzahl", both "Anzahl" and "OldAnz" drop by one; the default -2 never
        // equals a valid id. The pattern removes "Exist" and every other key of exactly this id,
        // as in copyAlarm, including per-date overrides. "lastuse" is written after the removals,
        // so getFreeId keeps the id unused for Var.TIME_BETWEEN_ID_NEW_ID_USE ms.
        SharedPreferences sp = context.getSharedPreferences("com.cyrovik.alarms", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        String prefix = "Alarm"+aId;
        int anzahl = sp.getInt("Anzahl",-2);
        if(anzahl == aId){
            editor.putInt("OldAnz",anzahl-1);
            editor.putInt("Anzahl",anzahl-1);
        }
        Log_.d(TAG,"s1e",context);
        editor.remove(prefix + "Exist");
        Map<String,?> all = sp.getAll();
        for(String key : all.keySet()){
            if(key.matches(prefix + "(\\D.*)?")){
                editor.remove(key);
            }
        }
        editor.putLong(prefix+"lastuse",System.currentTimeMillis());
        editor.commit();
    }

    public static void deleteAlarm(Context con, int id){
        // Ignores -1 and ids without an "Exist" flag. The preferences are removed before the
        // pending intents are cancelled. Then the notification is refreshed, the deletion goes to
        // SettingsSync, and refreshAlarms requests a full pass that no longer finds this id.
        if(id==-1)return;
        if(!existsAlarm(id, con)){
            Log.w(TAG,"deleteAlarm: Alarm "+id+" does not exists!");
            return;
        }
        removePrefsForAlarm(con,id);
        cancelAlarm(con, id);
        NotificationHelper.showAlarmsAreActiveNotification(con);

        SettingsSync.deleteAlarm(con,id);
        AlarmService.refreshAlarms(con);
    }

    //Gets dafault id on tag
    private static PendingIntent getPendingIntentForAlarm(Context context, int id, long time){
        // Extras are not part of PendingIntent matching, so the broadcast created here with
        // "ExtraTime" matches the one getPendingIntentForAlarmDay builds without it for the same
        // id and weekday, and that is how cancelAlarm finds it.
        Intent intent = new Intent(context, AlarmStarter.class);
        Log_.d(TAG, "Time:" + time, context);
        intent.putExtra("ExtraTime", time);
        intent.putExtra("AlarmId", id);

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);

        return PendingIntent.getBroadcast(context, getRequestCodeForAlarm(id,cal.get(Calendar.DAY_OF_WEEK)), intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static PendingIntent getPendingIntentForAlarmDay(Context context, int id,int dayOfWeek){
        // Used only by cancelAlarm, to rebuild a ring slot from id and weekday alone.
        Intent intent = new Intent(context, AlarmStarter.class);
        intent.putExtra("AlarmId", id);
        return PendingIntent.getBroadcast(context, getRequestCodeForAlarm(id,dayOfWeek), intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static void cancelAlarm(Context con, int id) {
        // For weekday values 1 to 7, both the AlarmStarter slot from getRequestCodeForAlarm and
        // the ProviderService slot 7562 + id + day * 1000 are removed from AlarmManager, and the
        // PendingIntent itself is cancelled. Building them with FLAG_UPDATE_CURRENT creates an
        // intent when none existed, and that intent is cancelled at once.
        AlarmManager am = (AlarmManager) (con.getSystemService(Context.ALARM_SERVICE));
        Intent providerIntent = new Intent(con, ProviderService.class);
        PendingIntent pendingIntent = getPendingIntentForAlarmDay(con,id,Calendar.MONDAY);
        PendingIntent ppi = PendingIntent.getService(con, 7562 + id + (1 * 1000), providerIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        am.cancel(ppi); ppi.cancel();
        am.cancel(pendingIntent); pendingIntent.cancel();
        PendingIntent ppi2 = PendingIntent.getService(con, 7562 + id + (2 * 1000), providerIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        am.cancel(ppi2); ppi2.cancel();
        PendingIntent pendingIntent2 = getPendingIntentForAlarmDay(con,id,Calendar.TUESDAY);
        am.cancel(pendingIntent2);pendingIntent2.cancel();
        PendingIntent ppi3 = PendingIntent.getService(con, 7562 + id + (3 * 1000), providerIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        am.cancel(ppi3);ppi3.cancel();
        PendingIntent pendingIntent3 = getPendingIntentForAlarmDay(con,id,Calendar.WEDNESDAY);
        am.cancel(pendingIntent3);pendingIntent3.cancel();
        PendingIntent ppi4 = PendingIntent.getService(con, 7562 + id + (4 * 1000), providerIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        am.cancel(ppi4);ppi4.cancel();
        PendingIntent pendingIntent4 = getPendingIntentForAlarmDay(con,id,Calendar.THURSDAY);
        am.cancel(pendingIntent4);pendingIntent4.cancel();
        PendingIntent ppi5 = PendingIntent.getService(con, 7562 + id + (5 * 1000), providerIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        am.cancel(ppi5);ppi5.cancel();
        PendingIntent pendingIntent5 = getPendingIntentForAlarmDay(con,id,Calendar.FRIDAY);
        am.cancel(pendingIntent5);pendingIntent5.cancel();
        PendingIntent ppi6 = PendingIntent.getService(con, 7562 + id + (6 * 1000), providerIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        am.cancel(ppi6);ppi6.cancel();
        PendingIntent pendingIntent6 = getPendingIntentForAlarmDay(con,id,Calendar.SATURDAY);
        am.cancel(pendingIntent6);pendingIntent6.cancel();
        PendingIntent ppi7 = PendingIntent.getService(con, 7562 + id + (7 * 1000), providerIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        am.cancel(ppi7);ppi7.cancel();
        PendingIntent pendingIntent7 = getPendingIntentForAlarmDay(con,id,Calendar.SUNDAY);
        am.cancel(pendingIntent7);pendingIntent7.cancel();

    }

    /**
     * Stores the alarm under aid, or under a new id from getFreeId when aid is -1, schedules that
     * id at once, reports the change or addition to SettingsSync and asks for a full refresh.
     * Returns the earliest next occurrence of the given time over the selected days, ignoring
     * special dates, ignored dates and aktiviert; with no day selected it holds Long.MAX_VALUE.
     */
    public static Calendar setAlarm(Context context, boolean aktiviert, boolean wiederholen, boolean vibrator, boolean mo, boolean di, boolean mi, boolean don, boolean fr, boolean sa, boolean so, int stunde, int minute, String name,int aid) {


        SharedPreferences shared = context.getSharedPreferences("com.cyrovik.alarms", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = shared.edit();

        int id;
        if(aid==-1){
            id = getFreeId(context);
        }else{
            id=aid;
        }

        String prefix = "Alarm"+id;
        // an alarm that exists already is changed, otherwise added (for the watch)
        boolean changed = shared.getBoolean(prefix + "Exist", false);

        editor.putBoolean(prefix+"Exist",true);

        editor.putString(prefix+"Name",name);
        editor.putBoolean(prefix + "Aktiviert", aktiviert);
        editor.putInt(prefix + "Stunde", stunde);
        editor.putInt(prefix + "Minute", minute);
        editor.putBoolean(prefix + "Montag", mo);
        editor.putBoolean(prefix + "Dienstag", di);
        editor.putBoolean(prefix + "Mittwoch", mi);
        editor.putBoolean(prefix + "Donnerstag", don);
        editor.putBoolean(prefix + "Freitag", fr);
        editor.putBoolean(prefix + "Samstag", sa);
        editor.putBoolean(prefix + "Sonntag", so);
        editor.putBoolean(prefix + "Wiederholen", wiederholen);
        editor.putBoolean(prefix + "Vibrator", vibrator);
        // "Anzahl" is raised to at least id + 1 so that doWork's loop reaches this id; it is never
        // lowered here.
        int anzahl = shared.getInt("Anzahl",0);
        if(anzahl<=id) {
            editor.putInt("Anzahl", id+1);
        }
        Log_.d(TAG, editor.toString(), context);
        // The first commit stores the fields; "LastAlarm" follows in a second commit once
        // computed.
        editor.commit();

        Log_.d(TAG, shared.toString(), context);

        Calendar letzterAlarm = Calendar.getInstance();
        letzterAlarm.setTimeInMillis(System.currentTimeMillis());



        // Walks Calendar.SUNDAY (1) to SATURDAY (7). In the switch, break leaves only the switch
        // and falls through to the computation for a selected day, while continue skips an
        // unselected day.
        for (int tag = Calendar.SUNDAY; tag != Calendar.SATURDAY + 1; tag += 1) {
            switch (tag) {
                case Calendar.SUNDAY:
                    if (so)
                        break;
                    continue;
                case Calendar.MONDAY:
                    if (mo)
                        break;
                    continue;
                case Calendar.TUESDAY:
                    if (di)
                        break;
                    continue;
                case Calendar.WEDNESDAY:
                    if (mi)
                        break;
                    continue;
                case Calendar.THURSDAY:
                    if (don)
                        break;
                    continue;
                case Calendar.FRIDAY:
                    if (fr)
                        break;
                    continue;
                case Calendar.SATURDAY:
                    if (sa)
                        break;
                    continue;
                default:
                    continue;
            }
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(System.currentTimeMillis());
            cal.set(Calendar.DAY_OF_WEEK, tag);
            cal.set(Calendar.HOUR_OF_DAY, stunde);
            cal.set(Calendar.MINUTE, minute);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            // Seconds and milliseconds are zeroed here, and a time equal to now is moved a week
            // ahead.
            if (cal.getTimeInMillis() <= System.currentTimeMillis()) {
                cal.add(Calendar.DAY_OF_YEAR, 7);
            }
            Log_.d(TAG, "TAG:" + tag + " Ms:" + cal.getTimeInMillis(), context);
            // Keeps the latest of the next occurrences.
            if (cal.getTimeInMillis() > letzterAlarm.getTimeInMillis()) {
                letzterAlarm.setTimeInMillis(cal.getTimeInMillis());
            }
        }

        // LastAlarm is the latest next occurrence among the selected days. Example: created on a
        // Monday at 10:00 for Tuesday and Thursday at 07:00 gives Thursday 07:00. setAlarms and
        // shouldAlarmBeDeactivated use it to let a one-time alarm ring once per day and then turn
        // it off. With no day selected it stays at the current time.
        editor.putLong(prefix + "LastAlarm", letzterAlarm.getTimeInMillis());
        Log_.d(TAG, "Last ms:" + letzterAlarm.getTimeInMillis() + "Akt:" + System.currentTimeMillis(), context);
        editor.commit();

        Calendar nächsterAlarm = Calendar.getInstance();
        // Starts at the largest time so that any selected day replaces it; seconds and
        // milliseconds in the loop below keep their current values.
        nächsterAlarm.setTimeInMillis(Long.MAX_VALUE);



        for (int tag = Calendar.SUNDAY; tag != Calendar.SATURDAY + 1; tag += 1) {
            switch (tag) {
                case Calendar.SUNDAY:
                    if (so)
                        break;
                    continue;
                case Calendar.MONDAY:
                    if (mo)
                        break;
                    continue;
                case Calendar.TUESDAY:
                    if (di)
                        break;
                    continue;
                case Calendar.WEDNESDAY:
                    if (mi)
                        break;
                    continue;
                case Calendar.THURSDAY:
                    if (don)
                        break;
                    continue;
                case Calendar.FRIDAY:
                    if (fr)
                        break;
                    continue;
                case Calendar.SATURDAY:
                    if (sa)
                        break;
                    continue;
                default:
                    continue;
            }
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(System.currentTimeMillis());
            cal.set(Calendar.DAY_OF_WEEK, tag);
            cal.set(Calendar.HOUR_OF_DAY, stunde);
            cal.set(Calendar.MINUTE,minute);
            if (cal.getTimeInMillis() < System.currentTimeMillis()) {
                cal.add(Calendar.DAY_OF_YEAR, 7);
            }
            Log_.d(TAG, "TAG:" + tag + " Ms:" + cal.getTimeInMillis(), context);
            // Keeps the earliest next occurrence: on a Monday at 10:00 for Tuesday and Thursday at
            // 07:00 it returns Tuesday 07:00.
            if (cal.getTimeInMillis() < nächsterAlarm.getTimeInMillis()) {
                nächsterAlarm.setTimeInMillis(cal.getTimeInMillis());
            }
        }
        Log_.d(TAG, "Stunde:" + stunde, context);

        // Schedules only this id right away and merges its job ids; refreshAlarms then requests
        // the full pass.
        setAlarms(context,id);

        // changed was read before "Exist" was written, so it tells a new id from an edited one.
        if (changed) SettingsSync.changeAlarm(context, id);
        else SettingsSync.addAlarm(context,id);

        refreshAlarms(context);

        return nächsterAlarm;
    }

    /**
     * Reschedules one id without a full pass. The stored "jobIds" are copied into a new set
     * because the set returned by getStringSet must not be modified. New job ids are added and the
     * union is written back, whereas doWork replaces the set.
     */
    public static void setAlarms(Context context, final int aid) {
        SharedPreferences shared = context.getSharedPreferences("com.cyrovik.alarms", Context.MODE_PRIVATE);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        Set<String> previousIds = new HashSet<>(sp.getStringSet("jobIds",new HashSet<>()));
        setAlarms(context,aid,previousIds,shared);
        SharedPreferences.Editor editor = sp.edit();
        editor.putStringSet("jobIds",previousIds);
        editor.commit();

        NotificationHelper.showAlarmsAreActiveNotification(context);

    }



    public static void refreshAlarms(Context context) {
        // Reschedules nothing itself; it hands the pass to JobHelper, immediately or delayed
        // depending on the time since "LastRefresh".
        SharedPreferences SPSysteminformation = PreferenceManager.getDefaultSharedPreferences(context);
        long lastRefresh = SPSysteminformation.getLong("LastRefresh", Var.DEFAULT_TIME);
        if(lastRefresh > System.currentTimeMillis()) lastRefresh = 0; //Sonst negative timespan

        // With minRefreshWait 10000 and the last refresh at time t, a call at t + 4 s takes the
        // delayed path and one at t + 12 s the immediate path.
        if (lastRefresh + minRefreshWait <= System.currentTimeMillis()) {
            Log_.d(TAG,"AlarmService: LastRefresh vor:"+(System.currentTimeMillis() - lastRefresh)+" Mibdestabstand eingehalten",context);

            // Stamped before the job is scheduled, so a second call within minRefreshWait is
            // deferred instead of scheduling again.
            SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
            edit.putLong("LastRefresh", System.currentTimeMillis());
            edit.commit();

            JobHelper.scheduleAlarmRefresh(context);
        } else {
            Log_.d(TAG,"AlarmService: LastRefresh vor:"+(System.currentTimeMillis() - lastRefresh)+" Mibdestabstand nicht eingehalten, verschiebe",context);
            JobHelper.scheduleAlarmRefreshWithDelay(context);
        }
    }

    /**
     * Same test as refreshAlarms, but read-only and without resetting a future "LastRefresh";
     * after the clock moves backwards it returns false until minRefreshWait has passed beyond the
     * stored time.
     */
    public static boolean isMinRefreshTime(final Context context){
        SharedPreferences systeminformation = PreferenceManager.getDefaultSharedPreferences(context);
        long lastRefresh = systeminformation.getLong("LastRefresh", Var.DEFAULT_TIME);
        if(lastRefresh+minRefreshWait<= System.currentTimeMillis()){
            Log_.d(TAG,"AlarmService: isLastRefresh vor:"+(System.currentTimeMillis()-lastRefresh)+" Mibdestabstand eingehalten",context);
            return true;
        }else{
            Log_.d(TAG,"AlarmService: isLastRefresh vor:"+(System.currentTimeMillis()-lastRefresh)+" Mibdestabstand nicht eingehalten",context);
            return false;
        }
    }

    /**
     * Returns the lowest id that has no "Exist" flag and whose "lastuse" plus
     * Var.TIME_BETWEEN_ID_NEW_ID_USE is already past; with ids 0 and 1 existing and id 2 deleted
     * within that span, it returns 3. The id is not marked as used here, so two calls before the
     * caller writes "Exist" return the same id.
     */
    public static int getFreeId(Context context){
        SharedPreferences shared = context.getSharedPreferences("com.cyrovik.alarms", Context.MODE_PRIVATE);
        int amount = shared.getInt("Anzahl", -1);
        int id = 0;
        while(shared.getBoolean("Alarm"+id+"Exist",false) || shared.getLong("Alarm"+id+"lastuse",0)+Var.TIME_BETWEEN_ID_NEW_ID_USE >= System.currentTimeMillis()){
            id++;
        }
        // When the id reaches "Anzahl", or "Anzahl" is missing and read as -1, both counters
        // become id + 1 at once, even if the caller never stores the alarm.
        if(id>=amount){
            SharedPreferences.Editor edit = shared.edit();
            edit.putInt("Anzahl",id+1);
            edit.putInt("OldAnz",id+1);
            edit.commit();
        }
        return id;
    }

    //Maximalanzhal löschen wenn der Alarm nicht mehr existiert
    private static void minimizeMaxAlarms(Context context) {
        // Scans down from "Anzahl" - 1 to the highest id whose "Exist" flag is set and stores that
        // id + 1 in both counters, or 0 when none exists; with "Anzahl" 5 and ids 0 and 2
        // existing, both become 3.
        SharedPreferences shared = context.getSharedPreferences("com.cyrovik.alarms", Context.MODE_PRIVATE);
        int anzahl = shared.getInt("Anzahl", -1);
        int highestId = anzahl - 1;
        while (highestId >= 0) {
            if (shared.getBoolean("Alarm" + highestId + "Exist", false)) {
                break;
            } else {
                highestId--;
            }
        }
        SharedPreferences.Editor edit = shared.edit();
        edit.putInt("Anzahl",highestId+1);
        edit.putInt("OldAnz",highestId+1);
        edit.commit();
    }

    /**
     * Request code for the AlarmStarter broadcast of one alarm on one weekday: REQUEST_CODE (853) + alarmId +
     * tag*1000, so alarm 5 on Monday (tag 2) gets 2858. cancelAlarm rebuilds exactly these codes
     * for tags 1 to 7.
     */
    private static int getRequestCodeForAlarm(int alarmId, int tag){
        return Var.REQUEST_CODE + alarmId + (tag*1000);
    }

    private static String getAlarmPrefix(int alarmId){
        return "Alarm"+alarmId;
    }

    //Tag.Monat.Jahr
    private static String convertDateToString(int day, int month, int year){
        // No zero padding: day 3, month 0 and year Y give "3.0.Y". The month is stored as given;
        // setSingleAlarm passes the zero-based Calendar month, and getNormalWakeUpTime reads it
        // back the same way.
        return day+"."+month+"."+year;
    }

    //Tag.Monat.Jahr;
    private static int[] convertStringToDate(String date){
        // Reverses convertDateToString and returns {day, month, year}; only NumberFormatException
        // is caught, and it is turned into null.
        int firstDot = date.indexOf(".");
        int secondDot = date.indexOf(".",firstDot+1);
        try {
            int day = Integer.valueOf(date.substring(0, firstDot));
            int month = Integer.valueOf(date.substring(firstDot + 1, secondDot));
            int year = Integer.valueOf(date.substring(secondDot + 1));
            return new int[]{day,month,year};
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return null;
    }

    //Stunde:Minute
    private static String convertTimeToString(int h, int min){
        // No zero padding: 7 and 5 give "7:5", which convertStringToTime reads back as {7, 5}.
        return h+":"+min;
    }

    //Stunde:Minute
    private static int[] convertStringToTime(String time){
        // Splits at the first colon and returns {hour, minute}; non-numeric parts give null after
        // the stack trace is printed.
        int colon = time.indexOf(":");
        try {
            int h = Integer.valueOf(time.substring(0, colon));
            int min = Integer.valueOf(time.substring(colon + 1));
            return new int[]{h,min};
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Adds the date to the id's set of special dates, stores "ignore" under that date's key,
     * replacing any special time stored for it, and requests a refresh. setSingleAlarm then leaves
     * the weekday unset whenever its computed ring date is this date.
     */
    public static void ignoreAlarmOnDay(Context context, int aid, int day, int month, int year){
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.cyrovik.alarms", Context.MODE_PRIVATE);
        String prefix = getAlarmPrefix(aid);
        Set<String> specialDates = sharedPreferences.getStringSet(prefix + "specialWakeUpAndIgnoreTimes", new HashSet<>());
        String newDate = convertDateToString(day, month, year);
        specialDates.add(newDate);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putStringSet(prefix + "specialWakeUpAndIgnoreTimes", specialDates);
        edit.putString(prefix + "specialWakeUpOrIgnoreTime" + newDate, "ignore");
        edit.commit();
        refreshAlarms(context);
    }

    /**
     * Removes the date from the set, deletes its stored value, whether "ignore" or a time, and
     * requests a refresh.
     */
    public static void resetAlarmOnDay(Context context, int aid, int day, int month, int year){
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.cyrovik.alarms", Context.MODE_PRIVATE);
        String prefix = getAlarmPrefix(aid);
        Set<String> specialDates = sharedPreferences.getStringSet(prefix + "specialWakeUpAndIgnoreTimes", new HashSet<>());
        String removeDate = convertDateToString(day,month,year);
        specialDates.remove(removeDate);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.remove(prefix + "specialWakeUpOrIgnoreTime" + removeDate);
        edit.putStringSet(prefix + "specialWakeUpAndIgnoreTimes", specialDates);
        edit.commit();
        refreshAlarms(context);
    }

    //Aktiviert diesen Alarm wieder an allen daten an dennen er deaktiviert wurde und löscht die speziellen Weckzeiten
    public static void resetAlarmForAllTimes(Context context, int aid){
        // The prefix match needs no digit guard because the suffix follows the id directly:
        // "Alarm1specialWakeUpOrIgnoreTime" is not a prefix of the keys of id 12.
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.cyrovik.alarms", Context.MODE_PRIVATE);
        String prefix = getAlarmPrefix(aid);
        Set<String> keys = sharedPreferences.getAll().keySet();
        SharedPreferences.Editor edit = sharedPreferences.edit();
        for(String key : keys){
            if(key.startsWith(prefix+"specialWakeUpOrIgnoreTime")){
                edit.remove(key);
            }
        }
        edit.remove(prefix+"specialWakeUpAndIgnoreTimes");
        edit.commit();
        refreshAlarms(context);
    }

    /**
     * True only when the stored value for the date is exactly "ignore"; a special time or a
     * missing entry gives false.
     */
    public static boolean isAlarmIgnored(Context context, int aid, int day, int month, int year){
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.cyrovik.alarms", Context.MODE_PRIVATE);
        String prefix = getAlarmPrefix(aid);
        String value = sharedPreferences.getString(prefix + "specialWakeUpOrIgnoreTime" + convertDateToString(day, month, year), null);
        return (value!=null && value.equals("ignore"));
    }

    /**
     * Stores "hour:minute" for the date, replacing an "ignore" there, adds the date to the set and
     * requests a refresh; setSingleAlarm uses the time only when the date is a selected weekday's
     * next ring date.
     */
    public static void setSpecialWakeUpTimeForAlarmOnDay(Context context, int aid, int day, int month, int year, int hour, int minute){
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.cyrovik.alarms", Context.MODE_PRIVATE);
        String prefix = getAlarmPrefix(aid);
        Set<String> specialDates = sharedPreferences.getStringSet(prefix+"specialWakeUpAndIgnoreTimes",new HashSet<>());
        String date = convertDateToString(day,month,year);
        String time = convertTimeToString(hour,minute);
        specialDates.add(date);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putStringSet(prefix+"specialWakeUpAndIgnoreTimes",specialDates);
        edit.putString(prefix+"specialWakeUpOrIgnoreTime"+date,time);
        edit.commit();
        refreshAlarms(context);
    }


    //gibt stunde und minute zurück oder null, wenn dieser alarm an diesem datum nicht klingeln soll
    public static int[] getWakeUpTimeOnDay(Context context, int alarmId, int day, int month, int year){
        // Null has three causes: the date is ignored, the alarm is not activated, or its weekday
        // is not selected. A malformed time also yields null through convertStringToTime, and an
        // empty stored value counts as no override.
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.cyrovik.alarms",Context.MODE_PRIVATE);
        String prefix = getAlarmPrefix(alarmId);
        String value = sharedPreferences.getString(prefix + "specialWakeUpOrIgnoreTime" + convertDateToString(day, month, year), null);
        if(value==null || value.isEmpty()){
            return getNormalWakeUpTime(context,alarmId,day,month,year);
        }else{
            if(value.equals("ignore")){
                return null;
            }else{
                return convertStringToTime(value);
            }
        }
    }

    public static int[] getNormalWakeUpTime(Context context, int alarmId, int day, int month, int year){
        // Returns the stored hour and minute when "Aktiviert" is set and the weekday of the given
        // date is selected, otherwise null; "Wiederholen" and per-date overrides are not read, and
        // month is zero-based as in Calendar.MONTH.
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.cyrovik.alarms", Context.MODE_PRIVATE);
        String prefix = getAlarmPrefix(alarmId);
        int stunde = sharedPreferences.getInt(prefix + "Stunde", 0);
        int minute = sharedPreferences.getInt(prefix + "Minute", 0);
        if (!sharedPreferences.getBoolean(prefix + "Aktiviert", false)) return null;
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(System.currentTimeMillis());
        c.set(Calendar.DAY_OF_MONTH,day);
        c.set(Calendar.MONTH,month);
        c.set(Calendar.YEAR,year);
        int dayOfWeek = c.get(Calendar.DAY_OF_WEEK);
        if (dayOfWeek == Calendar.MONDAY && sharedPreferences.getBoolean(prefix + "Montag", false)) {
            return new int[]{stunde, minute};
        } else if (dayOfWeek == Calendar.TUESDAY && sharedPreferences.getBoolean(prefix + "Dienstag", false)) {
            return new int[]{stunde, minute};
        } else if (dayOfWeek == Calendar.THURSDAY && sharedPreferences.getBoolean(prefix + "Donnerstag", false)) {
            return new int[]{stunde, minute};
        } else if (dayOfWeek == Calendar.WEDNESDAY && sharedPreferences.getBoolean(prefix + "Mittwoch", false)) {
            return new int[]{stunde, minute};
        } else if (dayOfWeek == Calendar.FRIDAY && sharedPreferences.getBoolean(prefix + "Freitag", false)) {
            return new int[]{stunde, minute};
        } else if (dayOfWeek == Calendar.SATURDAY && sharedPreferences.getBoolean(prefix + "Samstag", false)) {
            return new int[]{stunde, minute};
        } else if (dayOfWeek == Calendar.SUNDAY && sharedPreferences.getBoolean(prefix + "Sonntag", false)) {
            return new int[]{stunde, minute};
        } else {
            return null;
        }
    }

    public static int[][] getSpecialWakeUpAndIgnoreTimes(Context context, int alarmId){
        // Each row is {day, month, year, hour, minute}, with hour and minute -1 for "ignore".
        // Dates in the set without a stored value are skipped, and rows come in the set's
        // iteration order, not sorted by date.
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.cyrovik.alarms",Context.MODE_PRIVATE);
        String prefix = getAlarmPrefix(alarmId);
        Set<String> specialDates = sharedPreferences.getStringSet(prefix+"specialWakeUpAndIgnoreTimes",new HashSet<>());
        List<int[]> ints = new ArrayList<>();
        for(String dateString : specialDates){
            if(dateString==null)continue;
            String value = sharedPreferences.getString(prefix + "specialWakeUpOrIgnoreTime" + dateString, null);
            if(value==null)continue;
            int stunde = -1;
            int minute = -1;
            if(!value.equals("ignore")) {
                int[] time = convertStringToTime(value);
                stunde = time[0];
                minute = time[1];
            }
            int[] date = convertStringToDate(dateString);
            ints.add(new int[]{date[0],date[1],date[2],stunde,minute});
        }
        return ints.toArray(new int[ints.size()][]);
    }


    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the locale from MyApplication.language before the service
        // starts, so the service's own context calls go through that wrapper.
        super.attachBaseContext(ContextWrapper.wrap(newBase, Var.getLocaleFromString(MyApplication.language)));
    }
}
