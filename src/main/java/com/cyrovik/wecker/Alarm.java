/*
 * Holds one alarm's schedule and per-alarm options, read from the "com.cyrovik.alarms" preferences
 * under keys "Alarm" + id + key, and formats them for display. Each option field is resolved
 * through hasOverride: only when the "<option>I" flag is set is the per-alarm value used,
 * otherwise the global value in "com.cyrovik.prefs" applies. Both constructors must open the two
 * preference files before resolving options. The static formatTime and parseTime convert between
 * hour/minute and a string that follows the app's 12/24-hour setting.
 */
package com.cyrovik.wecker;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Alarm fields are stored in "com.cyrovik.alarms" under "Alarm<id><Key>". Global defaults live in
 * "com.cyrovik.prefs".
 */
@SuppressWarnings("CloneDoesntCallSuperClone")
public class Alarm {
    /**
     * Not set by either constructor, so copies always start at 0.
     */
    int repeatCount = 0;
    boolean vibrate = true;
    private Context context;
    /**
     * Consulted by hasOverride before preferences, keyed by option + "I".
     */
    private Map valueCache;

    @Override
    public Object clone() {
        return copy();
    }

    /**
     * Loads a stored alarm; a negative id requests a fresh id from assignFreeId, but the stored
     * fields are still read under the key prefix built from the passed id.
     */
    Alarm(int id, Context c) {
        context = c;
        valueCache = new HashMap();
        if (id < 0) assignFreeId();
        else this.alarmId = id;
        // Both preference handles must exist before the getAlarmOrPref calls below, which read
        // through them.
        alarmPrefs = context.getSharedPreferences("com.cyrovik.alarms", Context.MODE_PRIVATE);
        prefs = context.getSharedPreferences("com.cyrovik.prefs", Context.MODE_PRIVATE);
        String prefix = "Alarm" + id;
        name = alarmPrefs.getString(prefix + "Name", context.getResources().getString(R.string.alarmname));
        activated = alarmPrefs.getBoolean(prefix + "Aktiviert", false);
        // -1 marks an alarm with no stored sort position.
        sortPos = alarmPrefs.getInt(prefix + "AlarmSortPos", -1);
        monday = alarmPrefs.getBoolean(prefix + "Montag", false);
        tuesday = alarmPrefs.getBoolean(prefix + "Dienstag", false);
        wednesday = alarmPrefs.getBoolean(prefix + "Mittwoch", false);
        thursday = alarmPrefs.getBoolean(prefix + "Donnerstag", false);
        friday = alarmPrefs.getBoolean(prefix + "Freitag", false);
        saturday = alarmPrefs.getBoolean(prefix + "Samstag", false);
        sunday = alarmPrefs.getBoolean(prefix + "Sonntag", false);
        repeat = alarmPrefs.getBoolean(prefix + "Wiederholen", false);
        holiday = alarmPrefs.getBoolean(prefix + "Feiertag", false);
        hour = alarmPrefs.getInt(prefix + "Stunde", 0);
        minute = alarmPrefs.getInt(prefix + "Minute", 0);
        // For example, with "VibratorI" unset, vibrate comes from the global "Vibrator" value, or
        // true if that is absent too.
        vibrate = getAlarmOrPrefBoolean("Vibrator", true);
        readDate = getAlarmOrPrefBoolean("LeseDatum", true);
        readCalendar = getAlarmOrPrefBoolean("LeseKalender", true);
        readBirthday = getAlarmOrPrefBoolean("LeseGeburtstag", true);
        readSms = getAlarmOrPrefBoolean("LeseSMS", true);
        readWeather = getAlarmOrPrefBoolean("LeseWetter", true);
        readAppointments = getAlarmOrPrefBoolean("LeseVor", true);
        readCalls = getAlarmOrPrefBoolean("LeseAnrufe", true);
        readAlarmNames = getAlarmOrPrefBoolean("LeseAlarmnamen", true);
        rssEnabled = getAlarmOrPrefBoolean("RssSw", false);
        answerType = getAlarmOrPrefInt("AnsageArt", Var.DEFAULT_ANSAGE_ART);
    }

    /**
     * Takes the schedule from the arguments, but still resolves the option fields (vibrate, the
     * read flags, rssEnabled, answerType) from preferences for alarmId.
     */
    Alarm(int alarmId,
          String alarmname,
          boolean activated,
          boolean montag,
          boolean dienstag,
          boolean mittwoch,
          boolean donnerstag,
          boolean freitag,
          boolean samstag,
          boolean sonntag,
          boolean wiederholen,
          boolean feiertag,
          int h,
          int m,
          Context c,
          int sortPos) {

        context = c;
        valueCache = new HashMap();
        this.alarmId = alarmId;
        this.activated = activated;
        this.name = alarmname;
        this.monday = montag;
        this.tuesday = dienstag;
        this.wednesday = mittwoch;
        this.thursday = donnerstag;
        this.friday = freitag;
        this.saturday = samstag;
        this.sunday = sonntag;
        this.repeat = wiederholen;
        this.holiday = feiertag;
        this.hour = h;
        this.minute = m;
        this.sortPos = sortPos;
        alarmPrefs = context.getSharedPreferences("com.cyrovik.alarms", Context.MODE_PRIVATE);
        prefs = context.getSharedPreferences("com.cyrovik.prefs", Context.MODE_PRIVATE);
        vibrate = getAlarmOrPrefBoolean("Vibrator", true);
        readDate = getAlarmOrPrefBoolean("LeseDatum", true);
        readCalendar = getAlarmOrPrefBoolean("LeseKalender", true);
        readBirthday = getAlarmOrPrefBoolean("LeseGeburtstag", true);
        readSms = getAlarmOrPrefBoolean("LeseSMS", true);
        readWeather = getAlarmOrPrefBoolean("LeseWetter", true);
        readAppointments = getAlarmOrPrefBoolean("LeseVor", true);
        readCalls = getAlarmOrPrefBoolean("LeseAnrufe", true);
        readAlarmNames = getAlarmOrPrefBoolean("LeseAlarmnamen", true);
        rssEnabled = getAlarmOrPrefBoolean("RssSw", false);
        answerType = getAlarmOrPrefInt("AnsageArt", Var.DEFAULT_ANSAGE_ART);
    }

    /**
     * Fills an unset alarm: 00:00 (both not above zero) is taken as "no time" and replaced by the
     * current time, and with no weekday chosen, today's weekday is enabled.
     */
    public void applyDefaults() {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        if (hour <= 0 && minute <= 0) {
            hour = cal.get(Calendar.HOUR_OF_DAY);
            minute = cal.get(Calendar.MINUTE);
        }
        // On a Wednesday, an alarm with no days gets wednesday = true through setDay.
        if (!monday && !tuesday && !wednesday && !thursday && !friday && !saturday && !sunday) {
            setDay(cal.get(Calendar.DAY_OF_WEEK), true);
        }
    }

    /**
     * Falls back in two steps: "Alarm<id><option>" first, then the global "<option>", then
     * defaultValue; for id 3 and "LeseSMS" the first key is "Alarm3LeseSMS".
     */
    public boolean getAlarmBoolean(String option, boolean defaultValue) {
        String prefix = "Alarm" + this.alarmId;
        return alarmPrefs.getBoolean(prefix + option, getPrefBoolean(option, defaultValue));
    }

    /**
     * Same two-step fallback as getAlarmBoolean, for int options.
     */
    public int getAlarmInt(String option, int defaultValue) {
        String prefix = "Alarm" + this.alarmId;
        return alarmPrefs.getInt(prefix + option, getPrefInt(option, defaultValue));
    }

    public boolean getPrefBoolean(String option, boolean defaultValue) {
        return prefs.getBoolean(option, defaultValue);
    }

    public int getPrefInt(String option, int defaultValue) {
        return prefs.getInt(option, defaultValue);
    }

    private SharedPreferences alarmPrefs;
    private SharedPreferences prefs;
    String name;
    /**
     * Weekday flags are independent; any combination, including none, can be stored.
     */
    boolean activated, monday, tuesday, wednesday, thursday, friday, saturday, sunday, repeat, holiday, readDate, readCalendar, readBirthday, readSms, readWeather, readAppointments, readCalls, readAlarmNames, rssEnabled;
    int hour, minute, alarmId, answerType;
    private int sortPos;
    public String getTimeString() { return formatTime(hour, minute, context);}

    public void assignFreeId() {
        alarmId = AlarmService.allocateAlarmId(context);
    }

    /**
     * Pads both parts to two digits; in 12-hour mode 0 becomes 12 AM, 12 stays 12 PM and 13
     * becomes 01 PM, so 13:05 gives "01:05 " plus the pm string.
     */
    public static String formatTime(int h, int m, Context context) {
        String timeString;
        DecimalFormat nf = new DecimalFormat("00");
        if (SettingsUtils.uses24HourClock(context)) {
            timeString = nf.format(h) + ":" + nf.format(m) + " " + context.getString(R.string.uhr_);
        } else {
            String amPm = context.getString(R.string.am);
            if (h >= 12) {
                amPm = context.getString(R.string.pm);
            }
            if (h == 0) {
                h = 12;
            } else if (h > 12) {
                h -= 12;
            }
            timeString = nf.format(h) + ":" + nf.format(m) + " " + amPm;
        }
        return timeString;
    }

    /**
     * Expects the hour in characters 0-1 and the minute in 3-4 (shorter or non-numeric input
     * throws); the suffix from index 6 on decides AM/PM.
     */
    public static int[] parseTime(String time, Context context) {
        int hour = Integer.valueOf(time.substring(0, 2));
        int min = Integer.valueOf(time.substring(3, 5));
        // A string as long as the 24-hour form is returned unchanged; otherwise "01:30" with the
        // pm suffix gives 13, 30 and "12:00" with any other suffix gives 0, 0.
        if (time.length() != 6 + context.getString(R.string.uhr_).length()) {
            if (time.substring(6).equals(context.getString(R.string.pm)) && hour < 12) {
                hour += 12;
            } else if (hour == 12 && !time.substring(6).equals(context.getString(R.string.pm))) {
                hour = 0;
            }
        }
        int[] ret = new int[2];
        ret[0] = hour;
        ret[1] = min;
        return ret;
    }

    /**
     * @return kommagetrennte Liste an Wochentagen, an denen der Alarm aktiv ist
     */
    public String getDaysString() {

        // Days are collected Monday first, each followed by ", ".
        String days = "";

        if (monday) {
            days += context.getResources().getString(R.string.mo) + ", ";
        }
        if (tuesday) {
            days += context.getResources().getString(R.string.di) + ", ";
        }
        if (wednesday) {
            days += context.getResources().getString(R.string.mi) + ", ";
        }
        if (thursday) {
            days += context.getResources().getString(R.string.donn) + ", ";
        }
        if (friday) {
            days += context.getResources().getString(R.string.fr) + ", ";
        }
        if (saturday) {
            days += context.getResources().getString(R.string.sa) + ", ";
        }
        if (sunday) {
            days += context.getResources().getString(R.string.sonntag) + ", ";
        }
        // Needed before the substring calls below, which would throw on an empty string.
        if (days.isEmpty()) return "";
        // Uppercases only the first letter of the whole list, then drops the trailing ", ".
        days = days.substring(0, 1).toUpperCase() + days.substring(1);
        return days.substring(0, days.length() - 2);
    }

    public String getRepeatString() {
        if (repeat) return context.getResources().getString(R.string.wdh);
        else return context.getResources().getString(R.string.einmalig);
    }

    /**
     * Passes only the schedule fields; the new instance rereads its option fields from
     * preferences, so unsaved in-memory option changes are not carried over.
     */
    public Alarm copy() {
        return new Alarm(alarmId,
                name,
                activated,
                monday,
                tuesday,
                wednesday,
                thursday,
                friday,
                saturday,
                sunday,
                repeat,
                holiday,
                hour,
                minute,
                context,
                sortPos
        );
    }

    /**
     * Takes Calendar day constants; any other value leaves all days unchanged.
     */
    public void setDay(int day, boolean enabled) {
        switch (day) {
            case Calendar.MONDAY:
                this.monday = enabled;
                break;
            case Calendar.TUESDAY:
                this.tuesday = enabled;
                break;
            case Calendar.WEDNESDAY:
                this.wednesday = enabled;
                break;
            case Calendar.THURSDAY:
                this.thursday = enabled;
                break;
            case Calendar.FRIDAY:
                this.friday = enabled;
                break;
            case Calendar.SATURDAY:
                this.saturday = enabled;
                break;
            case Calendar.SUNDAY:
                this.sunday = enabled;
                break;
        }
    }

    /**
     * Chooses the source by the override flag, so a per-alarm value is ignored unless "<option>I"
     * is true.
     */
    public boolean getAlarmOrPrefBoolean(String option, boolean defaultValue) {
        if (!hasOverride(option)) return getPrefBoolean(option, defaultValue);
        else return getAlarmBoolean(option, defaultValue);
    }

    public int getAlarmOrPrefInt(String option, int defaultValue) {
        if (!hasOverride(option)) return getPrefInt(option, defaultValue);
        else return getAlarmInt(option, defaultValue);
    }

    /**
     * The flag itself goes through getAlarmBoolean, so without "Alarm<id><option>I" the global
     * "<option>I" value decides, and false when neither exists.
     */
    public boolean hasOverride(String option) {
        if (!valueCache.containsKey(option + "I")) {
            return getAlarmBoolean(option + "I", false);
        } else {
            return (boolean) valueCache.get(option + "I");
        }
    }
}
