/*
 * AlarmManager answers queries over stored alarms without caching anything: each method rebuilds
 * Alarm objects from the "com.cyrovik.alarms" preferences through the loading constructor. It
 * treats an id as present only when its "Exist" flag is true. The lookups by time and name scan
 * the same list and return the first match.
 */
package com.cyrovik.wecker.alarm;

import android.content.Context;
import android.content.SharedPreferences;

import com.cyrovik.wecker.alarm.Comparator.TimeComparatorActive;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Queries over the alarms stored in "com.cyrovik.alarms"; every call reloads them from preferences.
 */
public class AlarmManager {
    private static final String TAG = "AlarmManager";
    private Context context;

    public AlarmManager(Context context) {
        this.context = context;
    }

    /**
     * Checks ids 0 up to "Anzahl" inclusive, so a count of 2 checks Alarm0, Alarm1 and Alarm2.
     * Each alarm is loaded with snoozeId -1 and without a free-id lookup.
     */
    public List<Alarm> getAllAlarms() {
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.cyrovik.alarms", Context.MODE_PRIVATE);
        int anzahl = sharedPreferences.getInt("Anzahl", 0);
        List<Alarm> alarms = new ArrayList<>();
        for (int i = 0; i <= anzahl; i++) {
            String key = "Alarm" + i;
            if (sharedPreferences.getBoolean(key + "Exist", false)) {
                alarms.add(new Alarm(i, -1, context, false));
            }
        }
        return alarms;
    }

    public boolean existsAlarmWithId(int id) {
        return context.getSharedPreferences("com.cyrovik.alarms", Context.MODE_PRIVATE).getBoolean("Alarm" + id + "Exist", false);
    }

    public Alarm getAlarmById(int id) {
        if (!existsAlarmWithId(id)) return null;
        else return new Alarm(id, -1, context, false);
    }

    public Alarm getNextRingingAlarm() {
        List<Alarm> zuZeigen = getAllAlarms();
        // Sorts with TimeComparatorActive and returns the first element, or null when no alarm
        // exists.
        Collections.sort(zuZeigen, new TimeComparatorActive());
        if(zuZeigen.isEmpty()) return null;
        else return zuZeigen.get(0);
    }

    public Alarm getAlarmByTime(int hour, int minute) {
        // Returns the first match in ascending id order, even if several alarms share the time.
        for(Alarm a : getAllAlarms()) if(a.hour == hour && a.minute == minute) return a;
        return null;
    }

    public Alarm getAlarmByName(String name) {
        for(Alarm a : getAllAlarms()) if(a.name != null && a.name.equals(name)) return a;
        return null;
    }

}
