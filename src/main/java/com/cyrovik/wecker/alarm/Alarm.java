/*
 * Alarm loads an alarm's fields from the "com.cyrovik.alarms" SharedPreferences by id, or takes
 * them as constructor arguments, and callers then edit them through public fields. save() checks
 * the values and writes the queued boolean settings and the sort position. It then hands the full
 * schedule to AlarmService and tells Android's BackupManager that data changed. Next ring times
 * are worked out in three ways: from AlarmService's per-day wake-up times (getNextAlarm), from the
 * weekday flags whether or not the alarm is active (getNextAlarmIgnoreDeactivated), and from the
 * weekday flags for active alarms only (getNextAlarmIncludingIgnoredAndNormalTimes). Per-alarm
 * settings read through PreferenceManager are scoped by id and snoozeId.
 */
package com.cyrovik.wecker.alarm;

import android.app.backup.BackupManager;
import android.content.Context;
import android.content.SharedPreferences;

import com.cyrovik.wecker.Log_;
import com.cyrovik.wecker.R;
import com.cyrovik.wecker.helper.LanguageHelper;
import com.cyrovik.wecker.preferences.PreferenceManager;
import com.cyrovik.wecker.service.AlarmService;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * One alarm held in memory. Its fields are stored in the "com.cyrovik.alarms" preferences under keys
 * "Alarm" + id + suffix; for example, id 3 with "Stunde" gives "Alarm3Stunde".
 */
public class Alarm {
    private static final String TAG = "Alarm";
    public int id;
    public boolean active;
    public String name;
    public boolean monday;
    public boolean tuesday;
    public boolean wednesday;
    public boolean thursday;
    public boolean friday;
    public boolean saturday;
    public boolean sunday;
    public boolean repeat;
    public int hour;
    public int minute;
    public boolean vibrate = true;
    public int category;
    public boolean talk;

    /**
     * Stays -1 unless the loading constructor gets another value; getPrefB, getPrefI and getPrefS
     * pass it to PreferenceManager with the id.
     */
    private int snoozeId = -1;
    /**
     * Read from the "AlarmSortPos" key with default -1, and written back unchanged by save().
     */
    private int sortPos;

    /**
     * Pending boolean settings keyed by name; save() writes each entry through setPrefB before it
     * stores the sort position and schedules the alarm.
     */
    private Map<String, Boolean> save; ///<Preferences
    private SharedPreferences sharedPreferences;
    private PreferenceManager preferenceManager;
    private Context context;

    /**
     * Loads the stored alarm with the given id; if id < 0 the default vibrate setting is used
     *
     * @param id              Id of alarm
     * @param lookForFreeId Flag. true and id < 0 => look up a free id. Otherwise id is used as the alarm's id.
     *
     */
    public Alarm(int id, int snoozeId, Context c, boolean lookForFreeId) {
        this.context = c;
        preferenceManager = new PreferenceManager(context);
        save = new HashMap<>();
        this.snoozeId = snoozeId;
        // A free id is fetched only when the caller asks for it; otherwise a negative id is kept,
        // and save() rejects it with "id".
        if (id < 0 && lookForFreeId) lookForId();
        else this.id = id;
        sharedPreferences = context.getSharedPreferences("com.cyrovik.alarms", Context.MODE_PRIVATE);
        this.name = sharedPreferences.getString("Alarm" + id + "Name", null);
        // The stored value "none" means no name, so it is turned into null here, and
        // getDisplayName falls back to the default label.
        if(name != null && name.equals("none")) name = null;

        this.active = sharedPreferences.getBoolean("Alarm" + id + "Aktiviert", false);
        this.sortPos = sharedPreferences.getInt("Alarm" + id + "AlarmSortPos", -1);

        //-------------Wochentage------------------------
        this.monday = sharedPreferences.getBoolean("Alarm" + id + "Montag", false);
        this.tuesday = sharedPreferences.getBoolean("Alarm" + id + "Dienstag", false);
        this.wednesday = sharedPreferences.getBoolean("Alarm" + id + "Mittwoch", false);
        this.thursday = sharedPreferences.getBoolean("Alarm" + id + "Donnerstag", false);
        this.friday = sharedPreferences.getBoolean("Alarm" + id + "Freitag", false);
        this.saturday = sharedPreferences.getBoolean("Alarm" + id + "Samstag", false);
        this.sunday = sharedPreferences.getBoolean("Alarm" + id + "Sonntag", false);

        //---------------Zeit-------------------
        this.repeat = sharedPreferences.getBoolean("Alarm" + id + "Wiederholen", false);
        this.hour = sharedPreferences.getInt("Alarm" + id + "Stunde", 0);
        this.minute = sharedPreferences.getInt("Alarm" + id + "Minute", 0);

        if (id < 0)
            vibrate = android.preference.PreferenceManager.getDefaultSharedPreferences(context).getBoolean("Vibrator", true);
        else
            this.vibrate = sharedPreferences.getBoolean("Alarm" + id + "Vibrator", true);

        // Passes -1 here instead of snoozeId, unlike getPrefB.
        this.talk = preferenceManager.getBoolean("LeseVor", true, id, -1);

    }

    /**
     * Takes every value from the caller and reads only the "LeseVor" setting from storage; clone()
     * uses it to copy an alarm.
     */
    Alarm(int id, String name, boolean active, boolean montag, boolean dienstag, boolean mittwoch, boolean donnerstag, boolean freitag, boolean samstag, boolean sonntag, boolean repeat, int hour, int minute, boolean vibrate, Context c, int alarmSortPos) {
        this.context = c;
        preferenceManager = new PreferenceManager(context);
        save = new HashMap<>();
        this.id = id;
        this.active = active;
        this.name = name;
        this.monday = montag;
        this.tuesday = dienstag;
        this.wednesday = mittwoch;
        this.thursday = donnerstag;
        this.friday = freitag;
        this.saturday = samstag;
        this.sunday = sonntag;
        this.repeat = repeat;
        this.sortPos = alarmSortPos;
        this.hour = hour;
        this.minute = minute;
        sharedPreferences = c.getSharedPreferences("com.cyrovik.alarms", Context.MODE_PRIVATE);
        this.vibrate = vibrate;
        // snoozeId is still -1 here because this constructor never sets it.
        this.talk = getPrefB("LeseVor", true);
    }


    public void setVibrate(boolean vibrate) {
        this.vibrate = vibrate;
    }

    /**
     * Reads the setting through PreferenceManager scoped by both id and snoozeId, so a snoozed
     * lookup can differ from the plain alarm's.
     */
    private boolean getPrefB(String key, boolean def) {
        return preferenceManager.getBoolean(key, def, id, snoozeId);
    }

    private int getPrefI(String key, int def) {
        return preferenceManager.getInt(key, def, id, snoozeId);
    }

    /**
     * Always writes with snooze -1 and commits at once, so each entry in save()'s loop is
     * committed separately.
     */
    private void setPrefB(String key, boolean value) {
        preferenceManager.setBoolean(key, value, id, -1);
        preferenceManager.commit();
    }

    private String getPrefS(String key, String def) {
        return preferenceManager.getString(key, def, id, snoozeId);
    }

    public String getUhrzeitString() {
        return LanguageHelper.getTimeOfDayWritten(context, hour, minute);
    }

    /**
     * True only if all seven flags equal val; isAllDays(false) is true when no day is set, which
     * is the case save() rejects with "tag".
     */
    public boolean isAllDays(boolean val) {
        return monday == val && tuesday == val && wednesday == val && thursday == val && friday == val && saturday == val && sunday == val;
    }

    /**
     * Assigns a free id provided by AlarmService
     */
    public void lookForId() {
        // Replaces the current id with whatever AlarmService reports as free.
        id = AlarmService.getFreeId(context);
    }

    /**
     * Returns the stored "Anzahl" count, or -1 if it was never written, while
     * AlarmManager.getAllAlarms reads it with a default of 0.
     */
    public static int getMaxAnz(Context c) {
        return c.getSharedPreferences("com.cyrovik.alarms", Context.MODE_PRIVATE).getInt("Anzahl", -1);
    }

    /**
     * Joins the localized day labels from Monday to Sunday with no separator; returns an empty
     * string when no day is set.
     */
    public String getWeekdayString() {
        String str = "";
        if (monday) str = str + context.getResources().getString(R.string.monday);
        if (tuesday) str = str + context.getResources().getString(R.string.tuesday);
        if (wednesday) str = str + context.getResources().getString(R.string.wednesday);
        if (thursday) str = str + context.getResources().getString(R.string.thursday);
        if (friday) str = str + context.getResources().getString(R.string.friday);
        if (saturday) str = str + context.getResources().getString(R.string.saturday);
        if (sunday) str = str + context.getResources().getString(R.string.sunday);
        return str;
    }

    public String getRepeatString() {
        String str;
        if (repeat) str = context.getResources().getString(R.string.wdhOn);
        else str = context.getResources().getString(R.string.wdhOff);
        return str;
    }

    /**
     * Removes the stored alarm with this id through AlarmService; the object itself stays usable
     * in memory.
     */
    public void delete() {
        AlarmService.deleteAlarm(context, id);
    }

    /**
     * Writes this Alarm-Object to SharedPreferences and schedules it via AlarmService
     *
     * @throws Exception If ID, Time or Weekdays invalid
     */
    public long save() throws Exception {
        // Checks run in order: weekdays, then id, then time, so an alarm with id -1 and no days
        // throws "tag" rather than "id".
        if (!monday && !tuesday && !wednesday && !thursday && !friday && !saturday && !sunday) {
            throw new Exception("tag");
        } else if (this.id < 0) {
            throw new Exception("id");
        } else if (this.minute < 0 || this.minute > 59 || this.hour < 0 || this.hour > 23) {
            throw new Exception("zeit");
        } else {
            // Queued settings are written before the sort position and scheduling, so AlarmService
            // sees them already committed.
            for (String s : save.keySet()) {
                setPrefB(s, save.get(s));
            }
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt("Alarm" + id + "AlarmSortPos", sortPos);
            editor.commit();
            // AlarmService schedules the alarm from all its fields and returns the calendar of the
            // next ring; its millis are returned only for an active alarm, and 0 otherwise.
            Calendar c = AlarmService.setAlarm(context, active, repeat, vibrate, monday, tuesday, wednesday, thursday, friday, saturday, sunday, hour, minute, name, id);
            Log_.d(TAG, "Alarm " + id + " gespeichert", context);
            new BackupManager(context).dataChanged();
            if (active) {
                return c.getTimeInMillis();
            } else {
                return 0;
            }
        }
    }

    /**
     * The copy keeps the same id, so saving it overwrites the stored original. The queued save map
     * is not copied, and snoozeId goes back to -1.
     */
    @Override
    public Alarm clone() {
        return new Alarm(this.id, this.name, this.active, this.monday, this.tuesday, this.wednesday, this.thursday, this.friday, this.saturday, this.sunday, this.repeat, this.hour, this.minute, this.vibrate, this.context, this.sortPos);
    }

    public void setAllDaysFalse() {
        monday = false;
        tuesday = false;
        thursday = false;
        wednesday = false;
        friday = false;
        saturday = false;
        sunday = false;
    }

    /**
     * Expects Calendar.DAY_OF_WEEK constants (SUNDAY 1 up to SATURDAY 7); any other value leaves
     * every flag unchanged.
     */
    public void setDay(int day, boolean val) {
        switch (day) {
            case Calendar.SUNDAY:
                this.sunday = val;
                break;
            case Calendar.MONDAY:
                monday = val;
                break;
            case Calendar.TUESDAY:
                tuesday = val;
                break;
            case Calendar.WEDNESDAY:
                wednesday = val;
                break;
            case Calendar.THURSDAY:
                thursday = val;
                break;
            case Calendar.FRIDAY:
                friday = val;
                break;
            case Calendar.SATURDAY:
                saturday = val;
                break;
        }
    }

    /**
     * Returns the next Alarm on which it will ring
     *
     * @return null if no Alarm is active, a correct calendar otherwise
     */
    public Calendar getNextAlarm() {
        if (active) {
            Calendar nextAlarm = Calendar.getInstance();
            // Long.MAX_VALUE acts as a sentinel for "nothing found yet"; if it survives the loop
            // the method returns null.
            nextAlarm.setTimeInMillis(Long.MAX_VALUE);

            Calendar todayCal = Calendar.getInstance();
            // Checks today and the next 14 days. A day with a null result from getWakeUpTimeOnDay
            // is skipped, and otherwise wakeUpTime[0] is the hour and wakeUpTime[1] the minute.
            for (int i = 0; i < 15; i++) {
                int[] wakeUpTime = AlarmService.getWakeUpTimeOnDay(context, id, todayCal.get(Calendar.DAY_OF_MONTH), todayCal.get(Calendar.MONTH), todayCal.get(Calendar.YEAR));
                if (wakeUpTime != null) {
                    // Only hour and minute are replaced, so seconds and milliseconds stay at the
                    // current time; with now 07:00:30 and a wake-up at 07:00 today, the candidate
                    // is today 07:00:30, which is not after now and is skipped.
                    todayCal.set(Calendar.HOUR_OF_DAY, wakeUpTime[0]);
                    todayCal.set(Calendar.MINUTE, wakeUpTime[1]);
                    // Keeps the earliest candidate that is strictly in the future.
                    if (todayCal.getTimeInMillis() < nextAlarm.getTimeInMillis() && todayCal.getTimeInMillis() > System.currentTimeMillis()) {
                        Log_.d(TAG, "" + todayCal.getTimeInMillis() + " < " + nextAlarm.getTimeInMillis() + " && " + todayCal.getTimeInMillis() + " > " + System.currentTimeMillis(), context);
                        nextAlarm.setTimeInMillis(todayCal.getTimeInMillis());
                    }
                }
                todayCal.add(Calendar.DAY_OF_YEAR, 1);
            }

            if (nextAlarm.getTimeInMillis() == Long.MAX_VALUE) return null;
            else return nextAlarm;
        } else {
            return null;
        }
    }

    /**
     * Uses only the weekday flags and hour/minute, whatever the active flag says. The loop runs
     * eight times (0..7) so the same weekday a week later is covered. For a Monday-only 06:00
     * alarm checked on Monday at 07:00, today is skipped and next Monday at i = 7 is returned.
     */
    public Calendar getNextAlarmIgnoreDeactivated() {
        Calendar nextAlarm = Calendar.getInstance();
        nextAlarm.setTimeInMillis(Long.MAX_VALUE);

        Calendar todayCal = Calendar.getInstance();
        for (int i = 0; i <= 7; i++) {
            int currentDay = todayCal.get(Calendar.DAY_OF_WEEK);
            if ((currentDay == Calendar.MONDAY && monday) ||
                    (currentDay == Calendar.TUESDAY && tuesday) ||
                    (currentDay == Calendar.WEDNESDAY && wednesday) ||
                    (currentDay == Calendar.THURSDAY && thursday) ||
                    (currentDay == Calendar.FRIDAY && friday) ||
                    (currentDay == Calendar.SATURDAY && saturday) ||
                    (currentDay == Calendar.SUNDAY && sunday)) {
                todayCal.set(Calendar.HOUR_OF_DAY, hour);
                todayCal.set(Calendar.MINUTE, minute);
                if (todayCal.getTimeInMillis() < nextAlarm.getTimeInMillis() && todayCal.getTimeInMillis() > System.currentTimeMillis()) {
                    nextAlarm.setTimeInMillis(todayCal.getTimeInMillis());
                }
            }
            todayCal.add(Calendar.DAY_OF_YEAR, 1);
        }
        if (nextAlarm.getTimeInMillis() == Long.MAX_VALUE) return null;
        else return nextAlarm;
    }

    /**
     * Falls back to the localized default "alarm" label when the name is null, empty or "none".
     */
    public String getDisplayName() {
        if (name == null || name.isEmpty() || name.equals("none")) {
            return context.getString(R.string.alarm);
        } else return name;
    }

    /**
     * Returns false when there is no upcoming ring; otherwise asks AlarmService about that date,
     * passing the zero-based Calendar.MONTH.
     */
    public boolean isNextAlarmIgnored() {
        Calendar c = getNextAlarmIncludingIgnoredAndNormalTimes();
        if (c == null) return false;
        else return AlarmService.isAlarmIgnored(context, id, c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH), c.get(Calendar.YEAR));
    }

    /**
     * Calculates the next alarm without regard to saved ignored alarms.
     *
     * @return null if the alarm is inactive or no alarms happen in the next 7 days, otherwise the next alarm
     */
    public Calendar getNextAlarmIncludingIgnoredAndNormalTimes() {
        // Like getNextAlarmIgnoreDeactivated, but it returns null for an inactive alarm and tests
        // the time before the weekday.
        if (active) {
            Calendar nextAlarm = Calendar.getInstance();
            nextAlarm.setTimeInMillis(Long.MAX_VALUE);

            Calendar todayCal = Calendar.getInstance();
            todayCal.setTimeInMillis(System.currentTimeMillis());
            for (int i = 0; i < 8; i++) {
                todayCal.set(Calendar.HOUR_OF_DAY, hour);
                todayCal.set(Calendar.MINUTE, minute);
                if (todayCal.getTimeInMillis() < nextAlarm.getTimeInMillis() && todayCal.getTimeInMillis() > System.currentTimeMillis()) {
                    int currentDay = todayCal.get(Calendar.DAY_OF_WEEK);
                    if ((currentDay == Calendar.MONDAY && monday) ||
                            (currentDay == Calendar.TUESDAY && tuesday) ||
                            (currentDay == Calendar.WEDNESDAY && wednesday) ||
                            (currentDay == Calendar.THURSDAY && thursday) ||
                            (currentDay == Calendar.FRIDAY && friday) ||
                            (currentDay == Calendar.SATURDAY && saturday) ||
                            (currentDay == Calendar.SUNDAY && sunday)) {
                        nextAlarm.setTimeInMillis(todayCal.getTimeInMillis());
                    }
                }
                todayCal.add(Calendar.DAY_OF_YEAR, 1);
            }

            if (nextAlarm.getTimeInMillis() == Long.MAX_VALUE) return null;
            else return nextAlarm;
        } else {
            return null;
        }
    }

    public String getName() {
        return name;
    }

    public int getAlarmId() {
        return id;
    }
}
