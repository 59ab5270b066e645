/*
 * Keeps the device's scheduled alarms in step with alarms stored as "Alarm<id>…" keys in the
 * "com.cyrovik.alarms" preferences. Static helpers save, copy, delete and mark single days as
 * ignored, then call scheduleRefresh. scheduleRefresh starts this service at most once per
 * minRefreshInterval and otherwise defers through an AlarmManager broadcast. onHandleIntent
 * cancels old entries, deactivates overdue one-off alarms and re-arms each active alarm per
 * selected weekday through SetSingleAlarm, which also schedules ProviderService or ProviderJob
 * five minutes earlier. The counters Anzahl and OldAnz bound the ids scanned, and LastRefresh in
 * "com.cyrovik.prefs" throttles refreshes.
 */
package com.cyrovik.wecker;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.NotificationManager;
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
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.text.format.DateFormat;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * As an IntentService it handles start requests one at a time on a worker thread, so refreshes
 * requested close together run in sequence and never interleave their cancel and re-arm steps.
 */
public class AlarmService extends IntentService {

    /**
     * Earliest trigger time armed during the current onHandleIntent run. It is reset to
     * Long.MAX_VALUE at the start of each run and is only read on pre-Lollipop devices to choose
     * the text for NEXT_ALARM_FORMATTED.
     */
    private Calendar nextAlarm;
    /**
     * Minimum gap of 10,000 ms between two refresh passes, used by both scheduleRefresh and
     * isRefreshDue.
     */
    private static long minRefreshInterval = 10*1000;

    /**
     * Passes the worker thread name to IntentService.
     */
    public AlarmService(String name) {
        super(name);
    }

    /**
     * Android creates services through a no-argument constructor, so the system uses this one when
     * scheduleRefresh starts the service.
     */
    public AlarmService() {
        super("AlarmService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AppLog.log("AlarmService", "AlarmSErvice: onHandleIntent()", this);
        // A partial wake lock keeps the CPU running while the alarms are rebuilt. It is released
        // at the end of this method.
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "wlAlarmmService");
        wl.acquire();

        // Stamping LastRefresh before the work means scheduleRefresh calls made during this pass
        // are deferred rather than starting a second pass.
        SharedPreferences.Editor editorPrefs = getSharedPreferences("com.cyrovik.prefs", MODE_PRIVATE).edit();
        editorPrefs.putLong("LastRefresh", System.currentTimeMillis());
        editorPrefs.commit();

        SharedPreferences pref = getSharedPreferences("com.cyrovik.alarms", MODE_PRIVATE);

        // The MAX_VALUE start lets the first armed alarm always count as the earliest in
        // SetSingleAlarm.
        nextAlarm = Calendar.getInstance();
        nextAlarm.setTimeInMillis(Long.MAX_VALUE);

        int alarmId;
        // An Anzahl of -1 means no alarm was ever saved. Then nothing is cancelled or armed, and
        // the notification is left unchanged.
        int anzahl = pref.getInt("Anzahl", -1);
        if(anzahl!=-1) {
            // Ids 0 to OldAnz inclusive are cleared. With the default of -1 the loop body never
            // runs, because the loop stops as soon as alarmId reaches OldAnz + 1 = 0.
            int oldAnz = pref.getInt("OldAnz", -1);
            for (alarmId = 0; alarmId != oldAnz + 1; alarmId++) {
                //Altes Setzen entfernen
                cancelAlarmIntents(this, alarmId);
            }
            // cancelAlarmIntents does not touch JobScheduler, so provider jobs of deleted or
            // disabled alarms are dropped only here. The active ones are scheduled again below.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                ((JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE)).cancelAll();
            }
            boolean anyAlarmActive = false;

            // The bound is inclusive, so for Anzahl 3 the ids 0, 1, 2 and 3 are checked.
            // findFreeAlarmId and trimAlarmCount keep Anzahl at one past the highest id they know
            // of.
            for (alarmId = 0; alarmId != anzahl + 1; alarmId++) {
                AppLog.log("AlarmService", "Alarm" + alarmId + " von " + anzahl, this);
                String aktVorne = "Alarm" + alarmId;
                // Ids freed by removeAlarmData leave gaps, and these are skipped.
                if (pref.getBoolean(aktVorne + "Exist", false) == false) {
                    continue;
                }
                boolean aktiv = pref.getBoolean(aktVorne + "Aktiviert", false);
                boolean wiederholen = pref.getBoolean(aktVorne + "Wiederholen", false);
                int stunde = pref.getInt(aktVorne + "Stunde", 0);
                int minute = pref.getInt(aktVorne + "Minute", 0);
                boolean montag = pref.getBoolean(aktVorne + "Montag", false);
                boolean dienstag = pref.getBoolean(aktVorne + "Dienstag", false);
                boolean mittwoch = pref.getBoolean(aktVorne + "Mittwoch", false);
                boolean donnerstag = pref.getBoolean(aktVorne + "Donnerstag", false);
                boolean freitag = pref.getBoolean(aktVorne + "Freitag", false);
                boolean samstag = pref.getBoolean(aktVorne + "Samstag", false);
                boolean sonntag = pref.getBoolean(aktVorne + "Sonntag", false);
                // A value of -1 means no LastAlarm was stored. isWithinAlarmWindow then never
                // accepts a day, so such a one-off alarm is never armed.
                long lastAlarm = pref.getLong(aktVorne + "LastAlarm", -1);
                // The deactivation is written back so later readers of Aktiviert see it, and the
                // local flag is cleared so nothing below arms the alarm.
                if(AlarmService.isAlarmOverdue(alarmId, pref)) {
                    SharedPreferences.Editor myEdit = pref.edit();
                    myEdit.putBoolean(aktVorne + "Aktiviert", false);
                    myEdit.commit();
                    aktiv = false;
                }

                // The first cancel loop only reaches ids up to OldAnz. This call clears every
                // existing id up to Anzahl before it is armed again.
                cancelAlarmIntents(this, alarmId);


                // Repeating alarms arm every selected weekday.
                if (aktiv && wiederholen == true) {
                    //Mit repeat

                    if (montag == true) {
                        SetSingleAlarm(Calendar.MONDAY, stunde, minute, alarmId);
                    }
                    if (dienstag == true) {
                        SetSingleAlarm(Calendar.TUESDAY, stunde, minute, alarmId);
                    }
                    if (mittwoch == true) {
                        SetSingleAlarm(Calendar.WEDNESDAY, stunde, minute, alarmId);
                    }
                    if (donnerstag == true) {
                        SetSingleAlarm(Calendar.THURSDAY, stunde, minute, alarmId);
                    }
                    if (freitag == true) {
                        SetSingleAlarm(Calendar.FRIDAY, stunde, minute, alarmId);
                    }
                    if (samstag == true) {
                        SetSingleAlarm(Calendar.SATURDAY, stunde, minute, alarmId);
                    }
                    if (sonntag == true) {
                        SetSingleAlarm(Calendar.SUNDAY, stunde, minute, alarmId);
                    }
                } else if (aktiv == true) {

                    // A one-off alarm arms a selected day only if its next occurrence is not later
                    // than the stored LastAlarm, so each day rings once and not again in the
                    // following week.
                    if (montag == true && isWithinAlarmWindow(Calendar.MONDAY, stunde, minute, lastAlarm)) {
                        SetSingleAlarm(Calendar.MONDAY, stunde, minute, alarmId);
                    }
                    if (dienstag == true && isWithinAlarmWindow(Calendar.TUESDAY, stunde, minute, lastAlarm)) {
                        SetSingleAlarm(Calendar.TUESDAY, stunde, minute, alarmId);
                    }
                    if (mittwoch == true && isWithinAlarmWindow(Calendar.WEDNESDAY, stunde, minute, lastAlarm)) {
                        SetSingleAlarm(Calendar.WEDNESDAY, stunde, minute, alarmId);
                    }
                    if (donnerstag == true && isWithinAlarmWindow(Calendar.THURSDAY, stunde, minute, lastAlarm)) {
                        SetSingleAlarm(Calendar.THURSDAY, stunde, minute, alarmId);
                    }
                    if (freitag == true && isWithinAlarmWindow(Calendar.FRIDAY, stunde, minute, lastAlarm)) {
                        SetSingleAlarm(Calendar.FRIDAY, stunde, minute, alarmId);
                    }
                    if (samstag == true && isWithinAlarmWindow(Calendar.SATURDAY, stunde, minute, lastAlarm)) {
                        SetSingleAlarm(Calendar.SATURDAY, stunde, minute, alarmId);
                    }
                    if (sonntag == true && isWithinAlarmWindow(Calendar.SUNDAY, stunde, minute, lastAlarm)) {
                        SetSingleAlarm(Calendar.SUNDAY, stunde, minute, alarmId);
                    }

                }
                //Countdown Kram
                if(aktiv == true) {
                    // This counts active alarms even when every day was skipped as ignored or
                    // outside the window, so the notification can show without any armed entry.
                    anyAlarmActive = true;

                }
                // Marks every existing id visited in this pass. The flag is not read in this
                // class.
                SharedPreferences.Editor myEdit = pref.edit();
                myEdit.putBoolean(aktVorne + "alarmSynced", true);
                myEdit.commit();
            }
            // Called only after all alarms are armed, so the icon broadcast and notification
            // reflect the final state.
            showNotification(anyAlarmActive);
            // LastRefresh is stamped again, so the throttle window in scheduleRefresh counts from
            // the end of the pass.
            editorPrefs = getSharedPreferences("com.cyrovik.prefs", MODE_PRIVATE).edit();
            editorPrefs.putLong("LastRefresh", System.currentTimeMillis());
            editorPrefs.commit();
            // Shrinks the counters after this pass, so the next pass scans and cancels fewer ids.
            trimAlarmCount();

            SettingsSync.sync(this);
        }

        // Releases the lock taken at the start, including on the path where no alarms exist.
        wl.release();
    }

    /**
     * Duplicates every stored key of oldId under a new free id and returns that id. The copy is
     * not armed here, because the method does not call scheduleRefresh.
     */
    public static int copyAlarm(Context context, int oldId) {
        String oldKey = AlarmService.alarmKey(oldId);
        SharedPreferences pref = context.getSharedPreferences("com.cyrovik.alarms", MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        Map<String, ?> all = pref.getAll();
        Set<String> allKeys = all.keySet();
        // findFreeAlarmId may raise Anzahl and OldAnz, so the next refresh loop reaches the new
        // id.
        int newId = findFreeAlarmId(context);
        String newKey = alarmKey(newId);
        Iterator<String> it = allKeys.iterator();
        while (it.hasNext()) {
            String key = it.next();
            // The suffix must be empty or start with a non-digit. For oldKey "Alarm1" the key
            // "Alarm1Exist" matches with suffix "Exist", but "Alarm12Exist" does not match because
            // "2Exist" starts with a digit.
            if (key.matches(oldKey + "(\\D.*)?")) {
                String keyWithoutPrefix = key.substring(oldKey.length());
                Object value = all.get(key);
                // Each value is written back with the put method of its runtime type. Sets are
                // read again through getStringSet under the old key, and any other type raises
                // IllegalStateException before anything is committed.
                if (value instanceof String)
                    editor.putString(newKey + keyWithoutPrefix, (String) value);
                else if (value instanceof Boolean)
                    editor.putBoolean(newKey + keyWithoutPrefix, (Boolean) value);
                else if (value instanceof Long)
                    editor.putLong(newKey + keyWithoutPrefix, (Long) value);
                else if (value instanceof Float)
                    editor.putFloat(newKey + keyWithoutPrefix, (Float) value);
                else if (value instanceof Integer)
                    editor.putInt(newKey + keyWithoutPrefix, (Integer) value);
                else if (value instanceof Set)
                    editor.putStringSet(newKey + keyWithoutPrefix, pref.getStringSet(oldKey + keyWithoutPrefix, null));
                else
                    throw new IllegalStateException("Illegal type " + value.getClass() + " (" + value + ")");
            }
        }
        // One commit writes all copied keys together.
        editor.commit();
        return newId;
    }

    /**
     * True only for an active, non-repeating alarm whose LastAlarm passed more than 60 s ago. For
     * example, with LastAlarm 1,000,000 the result is false at 1,060,000 and true at 1,060,001.
     */
    public static boolean isAlarmOverdue(int alarmId, SharedPreferences pref) {
        String aktVorne = "Alarm" + alarmId;
        long lastAlarm = pref.getLong(aktVorne + "LastAlarm", -1);
        boolean aktiv = pref.getBoolean(aktVorne + "Aktiviert", false);
        boolean wiederholen = pref.getBoolean(aktVorne + "Wiederholen", false);

        return aktiv && !wiederholen && lastAlarm != -1 && lastAlarm + 60 * 1000 < System.currentTimeMillis();
    }

    /**
     * Same test as isAlarmOverdue but without the 60 s grace, so the result turns true one
     * millisecond after LastAlarm. It also reads the preferences itself and logs the inputs.
     */
    public static boolean shouldDeactivateAlarm(int alarmId, Context context) {
        SharedPreferences pref = context.getSharedPreferences("com.cyrovik.alarms", MODE_PRIVATE);
        String aktVorne = "Alarm" + alarmId;
        long lastAlarm = pref.getLong(aktVorne + "LastAlarm", -1);
        boolean aktiv = pref.getBoolean(aktVorne + "Aktiviert", false);
        boolean wiederholen = pref.getBoolean(aktVorne + "Wiederholen", false);
        Log.d("AlarmService", "Deaktivieren? pre=" + aktVorne + "; lastAlarm=" + lastAlarm + "; aktiv=" + aktiv + " repeat=" + wiederholen + " alarmId=" + alarmId + " now=" + System.currentTimeMillis());
        return aktiv && !wiederholen && lastAlarm != -1 && lastAlarm < System.currentTimeMillis();
    }

    /**
     * Publishes the alarm state in two ways. If ShowAlarmIcon is set (the default is true), it
     * broadcasts ALARM_CHANGED with alarmSet. If ShowNotification is set (the default is false),
     * it keeps the ongoing notification 777 shown or cancelled.
     */
    private void showNotification(boolean countdown){
        SharedPreferences preferences = getSharedPreferences("com.cyrovik.prefs", MODE_PRIVATE);
        boolean showNoti = preferences.getBoolean("ShowNotification", false);
        boolean showAlarmIcon = preferences.getBoolean("ShowAlarmIcon", true);
        AppLog.log("AlarmService", "showNoti("+countdown+"): Noti:"+showNoti+" Icon:"+showAlarmIcon, this);
        if(showAlarmIcon) {
            Intent intent = new Intent("android.intent.action.ALARM_CHANGED");
            intent.putExtra("alarmSet", countdown);
            sendBroadcast(intent);
        }

        // Set Notification
        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if(showNoti) {
            // The notification exists only while some alarm is active. Every other path cancels id
            // 777, so turning the setting off also removes a notification that is already shown.
            if(countdown == true) {
                NotificationCompat.Builder  mBuilder =
                        new NotificationCompat.Builder(this);
                Intent resultIntent = new Intent(this, MainActivity.class);
                resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // FLAG_CANCEL_CURRENT drops the previous pending intent with request code 777 and
                // creates a fresh one on each call.
                PendingIntent resultPendingIntent =
                        PendingIntent.getActivity(
                                this,
                                777,
                                resultIntent,
                                PendingIntent.FLAG_CANCEL_CURRENT
                        );
                mBuilder.setContentTitle(getResources().getString(R.string.app_name))
                        .setContentText(getResources().getString(R.string.notiText));
                mBuilder.setSmallIcon(R.drawable.app_ic_launcher);
                mBuilder.setContentIntent(resultPendingIntent);
                // Ongoing together with no auto-cancel keeps the entry until this method cancels
                // id 777.
                mBuilder.setOngoing(true);
                mBuilder.setAutoCancel(false);
                mNotificationManager.notify(777, mBuilder.build());
            } else {
                mNotificationManager.cancel(777);
            }
        } else {
            mNotificationManager.cancel(777);
        }
        // On Lollipop and later setAlarmClock publishes the next alarm. Only older versions need
        // the text field cleared when no alarm is active.
        if (!countdown && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // KitKat or older: clear the system's "next alarm" field
            Settings.System.putString(getContentResolver(), Settings.System.NEXT_ALARM_FORMATTED, "");
        }
    }

    /**
     * Arms the next occurrence of one weekday for one alarm. It schedules the ringing broadcast to
     * WeckerStarter and, five minutes earlier, a ProviderJob or a ProviderService start. It
     * returns early and arms nothing if that date is marked as ignored.
     */
    private void SetSingleAlarm(int tag, int stunde, int minute, int alarmId) {
        AppLog.log("AlarmService", "SetSingleAlarm", this);
        AlarmManager am= (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        //Alarm setzen
        Calendar ms = Calendar.getInstance();
        ms.setTimeInMillis(System.currentTimeMillis());

        // Setting DAY_OF_WEEK moves within the current calendar week, so the result may lie in the
        // past. For example, at Wednesday 10:00 with tag MONDAY and 07:00, this week's Monday has
        // passed, and 7 days are added to reach next Monday 07:00.
        ms.set(Calendar.DAY_OF_WEEK, tag);
        ms.set(Calendar.HOUR_OF_DAY, stunde);
        ms.set(Calendar.MINUTE, minute);
        // Milliseconds keep their current value, so the trigger can be up to 999 ms after the full
        // minute.
        ms.set(Calendar.SECOND, 0);
        // With <=, a time that is exactly now also moves to next week, so the trigger always lies
        // strictly in the future.
        if (ms.getTimeInMillis() <= System.currentTimeMillis()) {
            ms.add(Calendar.DAY_OF_YEAR, 7);
        }
        // The date key is built from Calendar.MONTH, which counts from 0, so addIgnoredTime
        // callers must use the same month convention for the skip to match.
        if(AlarmService.isTimeIgnored(this, alarmId, ms.get(Calendar.DAY_OF_MONTH), ms.get(Calendar.MONTH), ms.get(Calendar.YEAR))) {
            Log.i("AlarmService", "Alarm " + alarmId + " soll am " + ms.get(Calendar.DAY_OF_MONTH) + "." + ms.get(Calendar.MONTH) + "." + ms.get(Calendar.YEAR) + " ignoriert werden");
            return;
        }
        AppLog.log("AlarmService", ms.toString(), this);
        // WeckerStarter receives the exact trigger time and the alarm id as extras.
        Intent myIntent = new Intent(this, WeckerStarter.class);
        long time=ms.getTimeInMillis();
        AppLog.log("AlarmService","Time:"+time, this);
        myIntent.putExtra("ExtraTime",time);
        myIntent.putExtra("AlarmId", alarmId);
        myIntent.addFlags(0x00800000);
        // The request code encodes alarm and weekday as REQUEST_CODE + alarmId + DAY_OF_WEEK*1000. For
        // example, alarm 3 on Monday (2) gives 2856. cancelAlarmIntents rebuilds exactly these
        // codes for days 1 to 7, so both formulas must change together or old entries can no
        // longer be cancelled. Extras are not part of PendingIntent matching, so
        // FLAG_UPDATE_CURRENT replaces ExtraTime and AlarmId on an existing entry.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, Var.REQUEST_CODE+alarmId+(ms.get(Calendar.DAY_OF_WEEK)*1000), myIntent,
                PendingIntent.FLAG_UPDATE_CURRENT); //Request Code wichtig für Identifikation


        // On Lollipop and later the alarm goes through setAlarmClock, which the system treats as a
        // user-visible alarm clock. Older versions use setExact from KitKat on and set before
        // that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AlarmManager.AlarmClockInfo nextPrevAlarm = am.getNextAlarmClock();
            if(nextPrevAlarm != null) {
                String myTime = DateFormat.format(DateFormat.getBestDateTimePattern(Locale.getDefault(),"yyyy.MM.dd G 'at' HH:mm:ss zzz"), nextPrevAlarm.getTriggerTime()).toString();
                AppLog.log("AlarmService", "nextPrevAlarm:"+myTime, this);
            }

            // The show intent, request code 111, opens MainActivity when the user taps the
            // system's next-alarm display. It is shared by all alarms.
            am.setAlarmClock(new AlarmManager.AlarmClockInfo(ms.getTimeInMillis(), PendingIntent.getActivity(this, 111, new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT)),pendingIntent);
        }else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                am.setExact(AlarmManager.RTC_WAKEUP, ms.getTimeInMillis(), pendingIntent);
            } else {
                am.set(AlarmManager.RTC_WAKEUP, ms.getTimeInMillis(), pendingIntent);
            }

            // NEXT_ALARM_FORMATTED is replaced only when this trigger is earlier than any armed so
            // far in the current pass, so after all calls it shows the earliest alarm.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                if (ms.getTimeInMillis() < nextAlarm.getTimeInMillis()) {
                    String oldAlarm = Settings.System.getString(getContentResolver(), Settings.System.NEXT_ALARM_FORMATTED);
                    if (oldAlarm != null)
                        AppLog.log("AlarmService", "Vorheriger n\u00e4chster Alarm: " + oldAlarm, this);
                    nextAlarm = ms;
                    Settings.System.putString(getContentResolver(), Settings.System.NEXT_ALARM_FORMATTED, formatNextAlarmText(this, nextAlarm));
                }
            }
        }

        // Start the provider five minutes before the alarm
        ms = Calendar.getInstance();
        // The provider runs five minutes before the alarm. Its request code uses the weekday of
        // this earlier time, so an alarm on Monday 00:02 gets a provider code for Sunday 23:57.
        // This is still among the days 1 to 7 that cancelAlarmIntents clears.
        ms.setTimeInMillis(time - 5 * 60 * 1000);
        myIntent = new Intent(this, ProviderService.class);
        myIntent.putExtra("ExtraTime", time);
        myIntent.putExtra("AlarmId", alarmId);
        //Intent Terminplan erzeugen
        pendingIntent = PendingIntent.getService(this, 7562+alarmId+(ms.get(Calendar.DAY_OF_WEEK)*1000), myIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        // If the provider time is less than 36 s ahead, or already past, ProviderService is
        // started at once instead. For example, an alarm three minutes away has a provider time
        // two minutes ago.
        if(ms.getTimeInMillis()-System.currentTimeMillis()>36*1000 ) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                JobScheduler js = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
                PersistableBundle bundle = new PersistableBundle();
                bundle.putInt("AlarmId", alarmId);
                // The job may start between min and max. For an alarm at 07:00 armed at 06:00, the
                // provider time is 06:55, so min = 3,300,000 ms and max = 3,360,000 ms (06:56).
                // Since min is over 15 minutes, it drops to 2,400,000 ms (06:40).
                long min = ms.getTimeInMillis() - System.currentTimeMillis();
                long max = 60*1000 + min;
                if(min > 15 *60*1000) {
                    min -= 15*60*1000;
                }
                // The job id uses the same formula as the service request code, so scheduling
                // again for the same alarm and day replaces the earlier job.
                JobInfo.Builder infoBuilder = new JobInfo.Builder(7562+alarmId+(ms.get(Calendar.DAY_OF_WEEK)*1000), new ComponentName(this, ProviderJob.class));
                infoBuilder.setExtras(bundle);
                infoBuilder.setMinimumLatency(min);
                infoBuilder.setOverrideDeadline(max);
                // The job is not kept across reboots, and it waits for any network connection.
                infoBuilder.setPersisted(false);
                infoBuilder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
                JobInfo jobInfo = infoBuilder.build();
                js.schedule(jobInfo);

                AppLog.log("AlarmService", "scheudle jobInfo with id " + jobInfo.getId() + " min " + min + " max " + max + "  " + jobInfo, this);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                am.setExact(AlarmManager.RTC_WAKEUP, ms.getTimeInMillis(), pendingIntent);
            } else {
                am.set(AlarmManager.RTC_WAKEUP, ms.getTimeInMillis(), pendingIntent);
            }
        } else {
            Log.i("AlarmService", "Starte ProviderService sofort");
            // myIntent already carries ExtraTime and AlarmId, so the service gets the same data as
            // the scheduled path.
            startService(myIntent);
        }


    }

    /**
     * Formats the weekday and time with a 24-hour or 12-hour pattern, following the device
     * setting. A null calendar gives an empty string.
     */
    public static String formatNextAlarmText(Context context, Calendar alarmTime)
    {
        String skeleton = DateFormat.is24HourFormat(context) ? "E k:mm" : "E h:mm aa";
        if(alarmTime == null)
            return "";
        else
            return (String) DateFormat.format(skeleton, alarmTime);
    }

    /**
     * Returns whether the next occurrence of this weekday and time is at most two minutes after
     * last, the LastAlarm written by saveAlarm. Example: saved on Wednesday for Monday and Friday,
     * LastAlarm is next Monday. On Saturday, Friday's next occurrence is a week away and is
     * rejected, while Monday is accepted.
     */
    private boolean isWithinAlarmWindow(int day, int hour, int minute, long last) {
        Calendar myMs = Calendar.getInstance();
        myMs.setTimeInMillis(System.currentTimeMillis());
        myMs.set(Calendar.HOUR_OF_DAY, hour);
        myMs.set(Calendar.MINUTE, minute);
        // Seconds and milliseconds keep their current values here, and the two-minute margin in
        // the result absorbs that difference against LastAlarm's whole minute.
        myMs.set(Calendar.DAY_OF_WEEK, day);

        // The strict < keeps a time equal to now in the current week, unlike the <= in
        // SetSingleAlarm.
        if(myMs.getTimeInMillis() < System.currentTimeMillis()) {
            myMs.add(Calendar.DAY_OF_YEAR, 7);
        }
        AppLog.log("AlarmService", "Wochentag:"+day+"minute:"+minute+"Stunde:"+hour+";Zeit in ms:"+myMs.getTimeInMillis()+";Akt:"+System.currentTimeMillis()+"max:"+last, this);
        return myMs.getTimeInMillis() < 2*60*1000+last;
    }

    /**
     * An id counts as present only while its Exist flag is stored as true.
     */
    public static boolean alarmExists(int alarmId, Context context) {
        SharedPreferences alarmPrefs = context.getSharedPreferences("com.cyrovik.alarms", MODE_PRIVATE);
        return alarmPrefs.getBoolean(alarmKey(alarmId) + "Exist", false);
    }

    /**
     * Removes every key of one alarm and leaves a lastuse timestamp, so findFreeAlarmId does not
     * hand the id out again at once. If the id equals Anzahl, both counters drop by one.
     */
    public static void removeAlarmData(Context context, int alarmId) {
        SharedPreferences pref = context.getSharedPreferences("com.cyrovik.alarms", MODE_PRIVATE);
        SharedPreferences.Editor myEdit = pref.edit();
        String aktVorne = alarmKey(alarmId);
        // The default of -2 never equals a valid id, so missing counters are left unchanged.
        int anzahl = pref.getInt("Anzahl", -2);
        if (anzahl == alarmId) {
            anzahl--;
            myEdit.putInt("OldAnz", anzahl);
            myEdit.putInt("Anzahl", anzahl);
        }
        AppLog.log("AlarmService","s1e", context);
        //Exist entfernen
        myEdit.remove(aktVorne + "Exist");
        Map<String, ?> allPrefs = pref.getAll();
        Iterator<String> it = allPrefs.keySet().iterator();

        while (it.hasNext()) {
            String key = it.next();
            // The same prefix rule as in copyAlarm, so deleting Alarm1 leaves Alarm12's keys
            // alone.
            if (key.matches(aktVorne + "(\\D.*)?")) {
                myEdit.remove(key);
            }
        }
        // The put comes after the removal loop, so it overrides a queued removal of an older
        // lastuse key on the same editor.
        myEdit.putLong(aktVorne+"lastuse",System.currentTimeMillis());
        myEdit.commit();
    }

    /**
     * An id of -1 or an id that does not exist is ignored. Otherwise the data is removed first,
     * then the alarm entries are cancelled, and the refresh cancels all jobs and re-arms only the
     * alarms that still exist.
     */
    public static void deleteAlarm(Context context, int alarmId) {
        if(alarmId == -1) return;

        if(!alarmExists(alarmId, context)) {
            Log.w("AlarmService", "loscheAlarm: Alarm " + alarmId + " does not exists!");
            return;
        }

        removeAlarmData(context, alarmId);

        cancelAlarmIntents(context, alarmId);

        AlarmService.scheduleRefresh(context);
    }

    /**
     * Cancels the WeckerStarter broadcast and the ProviderService entry of one alarm for every
     * weekday. It rebuilds the same intents and request codes that SetSingleAlarm uses (REQUEST_CODE and
     * 7562, plus alarmId, plus day*1000). Both the AlarmManager entry and the PendingIntent itself
     * are cancelled. The method is static so deleteAlarm can use it without a running service.
     */
    private static void cancelAlarmIntents(Context context, int alarmId) {
        AlarmManager am= (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        //Altes Setzen entfernen
        Intent myIntent = new Intent(context, WeckerStarter.class);
        Intent providerIntent = new Intent(context, ProviderService.class);
        // getBroadcast and getService find entries by component and request code, so these intents
        // without extras reach the entries that SetSingleAlarm created.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context,Var.REQUEST_CODE+alarmId+(1*1000), myIntent,
                PendingIntent.FLAG_UPDATE_CURRENT); //Request Code wichtig für Identifikation
        PendingIntent pendingService = PendingIntent.getService(context,7562+alarmId+(1*1000), providerIntent,
                PendingIntent.FLAG_UPDATE_CURRENT); //Request Code wichtig für Identifikation
        // AlarmManager.cancel removes the scheduled trigger, and PendingIntent.cancel invalidates
        // the token itself, so a later lookup with the same code creates a new entry.
        am.cancel(pendingService);
        pendingService.cancel();
        am.cancel(pendingIntent);
        pendingIntent.cancel();
        pendingService = PendingIntent.getService(context,7562+alarmId+(2*1000), providerIntent,
                PendingIntent.FLAG_UPDATE_CURRENT); //Request Code wichtig für Identifikation
        am.cancel(pendingService);
        pendingService.cancel();
        pendingIntent = PendingIntent.getBroadcast(context,Var.REQUEST_CODE+alarmId+(2*1000), myIntent,
                PendingIntent.FLAG_UPDATE_CURRENT); //Request Code wichtig für Identifikation
        am.cancel(pendingIntent);
        pendingIntent.cancel();
        pendingService = PendingIntent.getService(context,7562+alarmId+(3*1000), providerIntent,
                PendingIntent.FLAG_UPDATE_CURRENT); //Request Code wichtig für Identifikation
        am.cancel(pendingService);
        pendingService.cancel();
        pendingIntent = PendingIntent.getBroadcast(context,Var.REQUEST_CODE+alarmId+(3*1000), myIntent,
                PendingIntent.FLAG_UPDATE_CURRENT); //Request Code wichtig für Identifikation
        am.cancel(pendingIntent);
        pendingIntent.cancel();
        pendingService = PendingIntent.getService(context,7562+alarmId+(4*1000), providerIntent,
                PendingIntent.FLAG_UPDATE_CURRENT); //Request Code wichtig für Identifikation
        am.cancel(pendingService);
        pendingService.cancel();
        pendingIntent = PendingIntent.getBroadcast(context,Var.REQUEST_CODE+alarmId+(4*1000), myIntent,
                PendingIntent.FLAG_UPDATE_CURRENT); //Request Code wichtig für Identifikation
        am.cancel(pendingIntent);
        pendingIntent.cancel();
        pendingService = PendingIntent.getService(context,7562+alarmId+(5*1000), providerIntent,
                PendingIntent.FLAG_UPDATE_CURRENT); //Request Code wichtig für Identifikation
        am.cancel(pendingService);
        pendingService.cancel();
        pendingIntent = PendingIntent.getBroadcast(context,Var.REQUEST_CODE+alarmId+(5*1000), myIntent,
                PendingIntent.FLAG_UPDATE_CURRENT); //Request Code wichtig für Identifikation
        am.cancel(pendingIntent);
        pendingIntent.cancel();
        pendingService = PendingIntent.getService(context,7562+alarmId+(6*1000), providerIntent,
                PendingIntent.FLAG_UPDATE_CURRENT); //Request Code wichtig für Identifikation
        am.cancel(pendingService);
        pendingService.cancel();
        pendingIntent = PendingIntent.getBroadcast(context,Var.REQUEST_CODE+alarmId+(6*1000), myIntent,
                PendingIntent.FLAG_UPDATE_CURRENT); //Request Code wichtig für Identifikation
        am.cancel(pendingIntent);
        pendingIntent.cancel();
        pendingService = PendingIntent.getService(context,7562+alarmId+(7*1000), providerIntent,
                PendingIntent.FLAG_UPDATE_CURRENT); //Request Code wichtig für Identifikation
        am.cancel(pendingService);
        pendingService.cancel();
        pendingIntent = PendingIntent.getBroadcast(context,Var.REQUEST_CODE+alarmId+(7*1000), myIntent,
                PendingIntent.FLAG_UPDATE_CURRENT); //Request Code wichtig für Identifikation
        am.cancel(pendingIntent);
        pendingIntent.cancel();
    }

    /**
     * Writes all fields for alarmId, or for a new id from findFreeAlarmId when alarmId is -1. Returns
     * the earliest next occurrence among the selected days, or a Calendar at Long.MAX_VALUE when no day is selected.
     */
    public static Calendar saveAlarm(Context context, boolean aktiv, boolean feiertagsModus, boolean wiederholen, boolean montag, boolean dienstag, boolean mittwoch, boolean donnerstag, boolean freitag, boolean samstag, boolean sonntag, int stunde, int minute, String titel, int alarmId) {
        SharedPreferences pref = context.getSharedPreferences("com.cyrovik.alarms", MODE_PRIVATE);
        SharedPreferences.Editor myEdit = pref.edit();

        String aktVorne = "Alarm";
        // A new id from findFreeAlarmId may also raise Anzahl and OldAnz. The new id is not
        // returned, only the time.
        if(alarmId != -1) {
            aktVorne += alarmId;
        } else {
            aktVorne += AlarmService.findFreeAlarmId(context);
        }
        //TAG
        myEdit.putBoolean(aktVorne + "Exist", true);
        //Title
        myEdit.putString(aktVorne + "Name", titel);
        //Aktiviert
        myEdit.putBoolean(aktVorne + "Aktiviert", aktiv);
        //Stunde
        myEdit.putInt(aktVorne + "Stunde", stunde);
        //Minute
        myEdit.putInt(aktVorne + "Minute", minute);
        //Wochentag
        myEdit.putBoolean(aktVorne + "Montag", montag);
        myEdit.putBoolean(aktVorne + "Dienstag", dienstag);
        myEdit.putBoolean(aktVorne + "Mittwoch", mittwoch);
        myEdit.putBoolean(aktVorne + "Donnerstag", donnerstag);
        myEdit.putBoolean(aktVorne + "Freitag", freitag);
        myEdit.putBoolean(aktVorne + "Samstag", samstag);
        myEdit.putBoolean(aktVorne + "Sonntag", sonntag);
        //Wiederholen
        myEdit.putBoolean(aktVorne + "Wiederholen", wiederholen);
        //Feiertag
        myEdit.putBoolean(aktVorne + "Feiertag", feiertagsModus);

        AppLog.log("AlarmService",myEdit.toString(),context);
        myEdit.commit();

        AppLog.log("AlarmService",pref.toString(),context);
        // maxMs starts at now. If no day is selected it stays there, so LastAlarm becomes now and
        // isAlarmOverdue deactivates the one-off alarm on a refresh more than 60 s later.
        Calendar maxMs = Calendar.getInstance();
        maxMs.setTimeInMillis(System.currentTimeMillis());

        int dayOfWeek;
        // The loop runs from Calendar.SUNDAY (1) to SATURDAY (7). The switch skips each day that
        // is not selected.
        for (dayOfWeek = Calendar.SUNDAY; dayOfWeek != Calendar.SATURDAY + 1; dayOfWeek++) {
            Calendar ms = Calendar.getInstance();
            ms.setTimeInMillis(System.currentTimeMillis());
            switch (dayOfWeek) {
                case Calendar.SUNDAY:
                    if (sonntag == false) {
                        continue;
                    }
                    break;
                case Calendar.MONDAY:
                    if (montag == false) {
                        continue;
                    }
                    break;
                case Calendar.TUESDAY:
                    if (dienstag == false) {
                        continue;
                    }
                    break;
                case Calendar.WEDNESDAY:
                    if (mittwoch == false) {
                        continue;
                    }
                    break;
                case Calendar.THURSDAY:
                    if (donnerstag == false) {
                        continue;
                    }
                    break;
                case Calendar.FRIDAY:
                    if (freitag == false) {
                        continue;
                    }
                    break;
                case Calendar.SATURDAY:
                    if (samstag == false) {
                        continue;
                    }
                    break;
            }
            ms.set(Calendar.DAY_OF_WEEK, dayOfWeek);
            ms.set(Calendar.HOUR_OF_DAY, stunde);
            ms.set(Calendar.MINUTE, minute);
            ms.set(Calendar.SECOND, 0);
            ms.set(Calendar.MILLISECOND, 0);
            // This is the same next-occurrence rule as in SetSingleAlarm, with seconds and
            // milliseconds set to zero, so LastAlarm falls on a whole minute.
            if (ms.getTimeInMillis() <= System.currentTimeMillis()) {
                ms.add(Calendar.DAY_OF_YEAR, 7);
            }
            AppLog.log("AlarmService","TAG:"+dayOfWeek+" Ms:"+ms.getTimeInMillis(), context);
            // LastAlarm keeps the latest of the selected days' next occurrences. For Monday and
            // Friday at 07:00 saved on a Wednesday, that is next Monday 07:00.
            if(ms.getTimeInMillis() > maxMs.getTimeInMillis()) {
                maxMs.setTimeInMillis(ms.getTimeInMillis());
            }
        }
        // The second commit stores LastAlarm after the fields above.
        myEdit.putLong(aktVorne + "LastAlarm", maxMs.getTimeInMillis());
        AppLog.log("AlarmService","Last ms:"+maxMs.getTimeInMillis()+"Akt:"+System.currentTimeMillis(), context);
        myEdit.commit();

        // The second loop finds the earliest occurrence instead. In the example above that is
        // Friday. Seconds and milliseconds are not reset, so the returned time carries the current
        // ones.
        Calendar returnTime = Calendar.getInstance();
        returnTime.setTimeInMillis(Long.MAX_VALUE);

        for (dayOfWeek = Calendar.SUNDAY; dayOfWeek != Calendar.SATURDAY + 1; dayOfWeek++) {
            Calendar ms = Calendar.getInstance();
            ms.setTimeInMillis(System.currentTimeMillis());
            switch (dayOfWeek) {
                case Calendar.SUNDAY:
                    if (sonntag == false) {
                        continue;
                    }
                    break;
                case Calendar.MONDAY:
                    if (montag == false) {
                        continue;
                    }
                    break;
                case Calendar.TUESDAY:
                    if (dienstag == false) {
                        continue;
                    }
                    break;
                case Calendar.WEDNESDAY:
                    if (mittwoch == false) {
                        continue;
                    }
                    break;
                case Calendar.THURSDAY:
                    if (donnerstag == false) {
                        continue;
                    }
                    break;
                case Calendar.FRIDAY:
                    if (freitag == false) {
                        continue;
                    }
                    break;
                case Calendar.SATURDAY:
                    if (samstag == false) {
                        continue;
                    }
                    break;
            }
            ms.set(Calendar.DAY_OF_WEEK, dayOfWeek);
            ms.set(Calendar.HOUR_OF_DAY, stunde);
            ms.set(Calendar.MINUTE, minute);
            // The strict < keeps a time equal to now in the current week.
            if (ms.getTimeInMillis() < System.currentTimeMillis()) {
                ms.add(Calendar.DAY_OF_YEAR, 7);
            }
            AppLog.log("AlarmService","TAG:"+dayOfWeek+" Ms:"+ms.getTimeInMillis(), context);
            if(ms.getTimeInMillis() < returnTime.getTimeInMillis()) {
                returnTime.setTimeInMillis(ms.getTimeInMillis());
            }
        }

        AppLog.log("AlarmService","Stunde:"+stunde, context);

        // Arming happens in the refresh pass, not here. It may be delayed by up to
        // minRefreshInterval.
        AlarmService.scheduleRefresh(context);

        return returnTime;
    }

    /**
     * Starts a refresh pass at once if at least minRefreshInterval has passed since LastRefresh.
     * Otherwise it schedules an AlarmRepeaterReceiver broadcast for the moment the interval ends.
     */
    public static void scheduleRefresh(Context context) {
        //Terminplan aktualisieren
        long lastRefresh = context.getSharedPreferences("com.cyrovik.prefs", MODE_PRIVATE).getLong("LastRefresh", Var.DEFAULT_TIME);
        // A LastRefresh in the future is reset to 0, so the next check passes and a pass starts
        // right away.
        if(lastRefresh > System.currentTimeMillis()) lastRefresh = 0; // Scheinbar wurde die Systemzeit verstellt
        if((lastRefresh+minRefreshInterval) <= System.currentTimeMillis()) {
            AppLog.log("AlarmService", "AlarmService: LastRefresh vor:" +(System.currentTimeMillis()-lastRefresh)+ " Mibdestabstand eingehalten", context);
            SharedPreferences.Editor editorPrefs = context.getSharedPreferences("com.cyrovik.prefs", MODE_PRIVATE).edit();
            // Stamping LastRefresh before startService makes a second call right after this one
            // take the deferred branch.
            editorPrefs.putLong("LastRefresh", System.currentTimeMillis());
            editorPrefs.commit();
            context.startService(new Intent(context, AlarmService.class));
        } else {
            AppLog.log("AlarmService", "AlarmService: LastRefresh vor:" +(System.currentTimeMillis()-lastRefresh)+ " Mibdestabstand nicht eingehalten, verschiebe", context);
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // Request code 55534 with FLAG_UPDATE_CURRENT keeps only one deferred refresh pending,
            // however often it is requested.
            Intent refreshIntent = new Intent(context, AlarmRepeaterReceiver.class);
            refreshIntent.putExtra("forceRefresh", false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // Example: LastRefresh at 12:00:00.000 and a call at 12:00:04 gives a broadcast at
                // 12:00:10.000.
                am.setExact(AlarmManager.RTC_WAKEUP, lastRefresh + minRefreshInterval, PendingIntent.getBroadcast(context, 55534, refreshIntent, PendingIntent.FLAG_UPDATE_CURRENT));
            } else {
                am.set(AlarmManager.RTC_WAKEUP, lastRefresh + minRefreshInterval, PendingIntent.getBroadcast(context, 55534, refreshIntent, PendingIntent.FLAG_UPDATE_CURRENT));
            }
        }
    }

    /**
     * Reports whether a pass would start now, without side effects. Unlike scheduleRefresh, it
     * does not reset a LastRefresh in the future, so the result stays false until the clock passes
     * that value plus 10 s.
     */
    public static boolean isRefreshDue(Context context) {
        boolean ret = false;
        long lastRefresh = context.getSharedPreferences("com.cyrovik.prefs", MODE_PRIVATE).getLong("LastRefresh", Var.DEFAULT_TIME);
        if((lastRefresh+minRefreshInterval) <= System.currentTimeMillis()) {
            AppLog.log("AlarmService", "AlarmService: isLastRefresh vor:" +(System.currentTimeMillis()-lastRefresh)+ " Mibdestabstand eingehalten", context);
            ret = true;
        } else {
            AppLog.log("AlarmService", "AlarmService: isLastRefresh vor:" +(System.currentTimeMillis()-lastRefresh)+ " Mibdestabstand nicht eingehalten", context);
        }
        return ret;
    }

    /**
     * Returns the lowest id that neither exists nor has a lastuse within the last week;
     * removeAlarmData writes lastuse. When the id reaches Anzahl, both counters become id + 1 so the
     * refresh loop visits it.
     */
    public static int findFreeAlarmId(Context context) {
        SharedPreferences pref = context.getSharedPreferences("com.cyrovik.alarms", MODE_PRIVATE);
        int alarmId = 0;
        int anzahl = pref.getInt("Anzahl", -1);
        // An id is skipped while it exists or while its lastuse plus
        // Var.TIME_BETWEEN_ID_NEW_ID_USE is not yet past. An id with no lastuse key is judged by
        // Var.DEFAULT_TIME instead.
        while (pref.getBoolean("Alarm" + alarmId + "Exist", false) || pref.getLong("Alarm" + alarmId + "lastuse", Var.DEFAULT_TIME)+Var.TIME_BETWEEN_ID_NEW_ID_USE >= System.currentTimeMillis()) {
            alarmId++;
        }
        // With Anzahl 3, a free id of 3 raises both counters to 4, while a free id of 1 leaves
        // them unchanged. A missing Anzahl (-1) with id 0 sets them to 1.
        if(alarmId >= anzahl) {
            SharedPreferences.Editor myEdit = pref.edit();
            myEdit.putInt("Anzahl", alarmId + 1);
            myEdit.putInt("OldAnz", alarmId + 1);
            myEdit.commit();
        }
        return alarmId;
    }

    /**
     * Lowers Anzahl and OldAnz to one past the highest existing id. For example, Anzahl 5 with
     * only ids 0 and 2 existing becomes 3. With no alarms left it becomes 0.
     */
    private void trimAlarmCount() {
        SharedPreferences pref = getSharedPreferences("com.cyrovik.alarms", MODE_PRIVATE);
        int anzahl = pref.getInt("Anzahl", -1);
        while (anzahl > 0 && !pref.getBoolean("Alarm" + (anzahl-1) + "Exist", false))
            anzahl--;
        SharedPreferences.Editor myEdit = pref.edit();
        myEdit.putInt("Anzahl", anzahl);
        myEdit.putInt("OldAnz", anzahl);
        myEdit.commit();
    }

    /**
     * Builds the shared prefix of all keys of one alarm.
     */
    private static String alarmKey(int alarmId) {
        return "Alarm" + alarmId;
    }

    /**
     * Joins the day, month and year with dots. The month passes through unchanged, so every caller
     * must use the same numbering.
     */
    private static String dateKey(int day, int month, int year) {
        return day + "." + month + "." + year;
    }

    /**
     * Splits "hours:minutes" at the first colon into {hours, minutes}. For example, "7:30" gives
     * {7, 30}. Non-numeric parts are logged and reported to Crashlytics, and the method returns
     * null.
     */
    private static int[] parseTime(String specialTime) {
        int colon = specialTime.indexOf(":");
        try {
            return new int[]{
                    Integer.valueOf(specialTime.substring(0, colon)),
                    Integer.valueOf(specialTime.substring(colon + 1))
            };
        } catch (NumberFormatException ex) {
            ex.printStackTrace();
            Crashlytics.logException(ex);
        }
        return null;
    }

    /**
     * Marks one date as skipped. The date key is added to the alarm's index set, and "ignore" is
     * stored under the per-date key that isTimeIgnored and SetSingleAlarm read. A refresh is then
     * requested so the skip takes effect.
     */
    public static void addIgnoredTime(Context context, int alarmId, int day, int month, int year) {
        SharedPreferences pref = context.getSharedPreferences("com.cyrovik.alarms", MODE_PRIVATE);
        String aktVorne = alarmKey(alarmId);
        // A new HashSet is built because the set returned by getStringSet must not be modified in
        // place.
        Set<String> ignoredAndSpecial = new HashSet<String>(pref.getStringSet(aktVorne + "specialWakeUpAndIgnoreTimes", new HashSet<String>()));
        String dateKey = dateKey(day, month, year);
        ignoredAndSpecial.add(dateKey);
        SharedPreferences.Editor editor = pref.edit();
        editor.putStringSet(aktVorne + "specialWakeUpAndIgnoreTimes", ignoredAndSpecial);
        editor.putString(aktVorne + "specialWakeUpOrIgnoreTime" + dateKey, "ignore");
        editor.commit();
        scheduleRefresh(context);
    }

    /**
     * Removes the per-date entry, whatever it holds, and drops the date from the index set. It
     * then requests a refresh so the day is armed again.
     */
    public static void removeIgnoredTime(Context context, int alarmId, int day, int month, int year) {
        SharedPreferences pref = context.getSharedPreferences("com.cyrovik.alarms", MODE_PRIVATE);
        String aktVorne = alarmKey(alarmId);
        Set<String> ignoredAndSpecial = new HashSet<String>(pref.getStringSet(aktVorne + "specialWakeUpAndIgnoreTimes", new HashSet<String>()));
        String dateKey = dateKey(day, month, year);
        ignoredAndSpecial.remove(dateKey);
        SharedPreferences.Editor editor = pref.edit();
        editor.remove(aktVorne + "specialWakeUpOrIgnoreTime" + dateKey);
        editor.putStringSet(aktVorne + "specialWakeUpAndIgnoreTimes", ignoredAndSpecial);
        editor.commit();
        scheduleRefresh(context);
    }

    /**
     * True only when the per-date entry is exactly "ignore". Other values or a missing entry give
     * false.
     */
    public static boolean isTimeIgnored(Context context, int alarmId, int day, int month, int year) {
        SharedPreferences pref = context.getSharedPreferences("com.cyrovik.alarms", MODE_PRIVATE);
        String aktVorne = alarmKey(alarmId);
        String entry = pref.getString(aktVorne + "specialWakeUpOrIgnoreTime" + dateKey(day, month, year), null);
        return entry != null && entry.equals("ignore");
    }

    /**
     * Resolves the wake-up time for one date as {hour, minute}. With no entry or an empty one it
     * falls back to getDefaultWakeUpTime. "ignore" gives null, and any other value is parsed with
     * parseTime.
     */
    public static int[] getSpecialWakeUpTime(Context context, int alarmId, int day, int month, int year) {
        SharedPreferences pref = context.getSharedPreferences("com.cyrovik.alarms", MODE_PRIVATE);
        String aktVorne = alarmKey(alarmId);
        String entry = pref.getString(aktVorne + "specialWakeUpOrIgnoreTime" + dateKey(day, month, year), null);
        if (entry == null || entry.isEmpty())
            return getDefaultWakeUpTime(context, alarmId, day, month, year);
        else if (entry.equals("ignore"))
            return null;
        else
            return parseTime(entry);
    }

    /**
     * Returns the alarm's stored hour and minute if the alarm is active and the given date falls
     * on one of its selected weekdays, otherwise null. The Wiederholen flag is not checked.
     */
    public static int[] getDefaultWakeUpTime(Context context, int alarmId, int day, int month, int year) {
        SharedPreferences pref = context.getSharedPreferences("com.cyrovik.alarms", MODE_PRIVATE);
        String aktVorne = alarmKey(alarmId);
        int stunden = pref.getInt(aktVorne + "Stunde", 0);
        int minuten = pref.getInt(aktVorne + "Minute", 0);
        boolean aktiviert = pref.getBoolean(aktVorne + "Aktiviert", false);
        if (!aktiviert)
            return null;
        // The date starts from now and only day, month and year are replaced, so month is the
        // 0-based Calendar.MONTH value.
        Calendar dateCal = Calendar.getInstance();
        dateCal.setTimeInMillis(System.currentTimeMillis());
        dateCal.set(Calendar.DAY_OF_MONTH, day);
        dateCal.set(Calendar.MONTH, month);
        dateCal.set(Calendar.YEAR, year);
        // Each date has exactly one weekday, so only one of these checks can match and their order
        // does not change the result.
        if (dateCal.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY && pref.getBoolean(aktVorne + "Montag", false))
            return new int[]{stunden, minuten};
        if (dateCal.get(Calendar.DAY_OF_WEEK) == Calendar.TUESDAY && pref.getBoolean(aktVorne + "Dienstag", false))
            return new int[]{stunden, minuten};
        if (dateCal.get(Calendar.DAY_OF_WEEK) == Calendar.THURSDAY && pref.getBoolean(aktVorne + "Donnerstag", false))
            return new int[]{stunden, minuten};
        if (dateCal.get(Calendar.DAY_OF_WEEK) == Calendar.WEDNESDAY && pref.getBoolean(aktVorne + "Mittwoch", false))
            return new int[]{stunden, minuten};
        if (dateCal.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY && pref.getBoolean(aktVorne + "Freitag", false))
            return new int[]{stunden, minuten};
        if (dateCal.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY && pref.getBoolean(aktVorne + "Samstag", false))
            return new int[]{stunden, minuten};
        if (dateCal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY && pref.getBoolean(aktVorne + "Sonntag", false))
            return new int[]{stunden, minuten};
        return null;
    }
}
