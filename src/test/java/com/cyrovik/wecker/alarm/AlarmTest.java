/*
 * Checks how an Alarm works out its next ring and how AlarmService keeps stored alarms and system
 * alarms in step. Alarms are made through TestHelper.saveAlarm. Several tests read or write the
 * "com.cyrovik.alarms" shared preferences directly, where an alarm's keys are "Alarm" plus its id
 * plus a field name. Times are compared in whole minutes, so the seconds and milliseconds of the
 * current clock do not affect any assertion.
 */
package com.cyrovik.wecker.alarm;

import static com.cyrovik.wecker.TestHelper.saveAlarm;
import static com.cyrovik.wecker.TestHelper.systemAlarms;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;

import com.cyrovik.wecker.preferences.PreferenceManager;
import com.cyrovik.wecker.service.AlarmService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The rules the next ring rests on: weekdays, a skipped ring, one-time against repeating alarms.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** The first of the weekdays at hour:minute that lies after now, to the minute. */
    private static long expectedNext(int hour, int minute, int... weekdays) {
        // Only hour and minute are set, so the seconds and milliseconds of now carry over, and the
        // division by 60000 drops them.
        Calendar day = Calendar.getInstance();
        // Eight days cover today and a full week, so a weekday whose time today has already passed
        // is still found a week later. With no weekday given, the loop ends in the AssertionError.
        for (int i = 0; i < 8; i++) {
            day.set(Calendar.HOUR_OF_DAY, hour);
            day.set(Calendar.MINUTE, minute);
            for (int weekday : weekdays) {
                // Example: at Tuesday 08:00 with Tuesday and Saturday at 7:15, Tuesday's 7:15 lies
                // before now, so the loop goes on until Saturday.
                if (day.get(Calendar.DAY_OF_WEEK) == weekday && day.getTimeInMillis() > System.currentTimeMillis()) {
                    return day.getTimeInMillis() / 60000;
                }
            }
            day.add(Calendar.DAY_OF_YEAR, 1);
        }
        throw new AssertionError();
    }

    @Test
    public void nextAlarmIsTheFirstSelectedWeekdayAfterNow() throws Exception {
        Alarm alarm = saveAlarm(app, "a", 7, 15, true, Calendar.TUESDAY, Calendar.SATURDAY);
        assertEquals(expectedNext(7, 15, Calendar.TUESDAY, Calendar.SATURDAY), alarm.getNextAlarm().getTimeInMillis() / 60000);
        // Switching active off, without saving, is enough for getNextAlarm to return null.
        alarm.active = false;
        assertNull(alarm.getNextAlarm());
    }

    @Test
    public void skippedRingMovesTheNextAlarmAWeekOnUntilReset() throws Exception {
        Alarm alarm = saveAlarm(app, "a", 7, 15, true, Calendar.WEDNESDAY);
        Calendar next = alarm.getNextAlarm();
        // The skip is keyed by the coming ring's day, month and year, with the month as Calendar's
        // zero-based value.
        AlarmService.ignoreAlarmOnDay(app, alarm.id, next.get(Calendar.DAY_OF_MONTH), next.get(Calendar.MONTH), next.get(Calendar.YEAR));
        assertTrue(alarm.isNextAlarmIgnored());
        // With a single weekday, the ring after a skipped one is the same weekday a week later, 7
        // * 24 * 60 = 10080 minutes on.
        assertEquals(next.getTimeInMillis() / 60000 + 7 * 24 * 60, alarm.getNextAlarm().getTimeInMillis() / 60000);

        // Resetting the same date undoes the skip, and the same Alarm object, with no reload,
        // reports the original ring again.
        AlarmService.resetAlarmOnDay(app, alarm.id, next.get(Calendar.DAY_OF_MONTH), next.get(Calendar.MONTH), next.get(Calendar.YEAR));
        assertFalse(alarm.isNextAlarmIgnored());
        assertEquals(next.getTimeInMillis() / 60000, alarm.getNextAlarm().getTimeInMillis() / 60000);
    }

    @Test
    public void ringMoreThanAWeekAwayIsNamedByItsDate() {
        // Ten days ahead is more than a week away, so the text is expected to name the ring by
        // day, month and year.
        Calendar later = Calendar.getInstance();
        later.add(Calendar.DAY_OF_YEAR, 10);
        later.set(Calendar.HOUR_OF_DAY, 7);
        later.set(Calendar.MINUTE, 15);
        // The ordinal array is indexed from zero, hence the day of month minus one: the 5th reads
        // entry 4.
        String day = app.getResources().getStringArray(com.cyrovik.wecker.R.array.ordinalNumberWritten)[later.get(Calendar.DAY_OF_MONTH) - 1];
        String text = com.cyrovik.wecker.helper.LanguageHelper.getFutureTime(app, later);
        assertTrue(text, text.contains(day + " " + com.cyrovik.wecker.helper.LanguageHelper.getMonth(app, later.get(Calendar.MONTH)) + " " + later.get(Calendar.YEAR)));
    }

    @Test
    public void oneTimeAlarmIsSwitchedOffOnceItRangButARepeatingOneRingsOn() throws Exception {
        // Both alarms share weekday and time, and only the repeat flag differs.
        Alarm once = saveAlarm(app, "once", 7, 15, false, Calendar.FRIDAY);
        Alarm weekly = saveAlarm(app, "weekly", 7, 15, true, Calendar.FRIDAY);
        // Both alarms get a LastAlarm two minutes in the past, which is the state doWork is
        // expected to act on.
        long rangTwoMinutesAgo = System.currentTimeMillis() - 2 * 60000;
        app.getSharedPreferences("com.cyrovik.alarms", 0).edit()
                .putLong("Alarm" + once.id + "LastAlarm", rangTwoMinutesAgo)
                .putLong("Alarm" + weekly.id + "LastAlarm", rangTwoMinutesAgo).commit();

        AlarmService.doWork(app);

        AlarmManager alarms = new AlarmManager(app);
        assertFalse(alarms.getAlarmById(once.id).active);
        // systemAlarms lists what is registered with the system for an id: the one-time alarm must
        // have none left and the weekly one exactly one.
        assertTrue(systemAlarms(once.id, app).isEmpty());
        assertTrue(alarms.getAlarmById(weekly.id).active);
        assertEquals(1, systemAlarms(weekly.id, app).size());
    }

    /** The stored values of one alarm: its keys with no further digit after the id. */
    private Map<String, Object> storedValues(int id) {
        Map<String, Object> out = new HashMap<>();
        for (Map.Entry<String, ?> e : app.getSharedPreferences("com.cyrovik.alarms", 0).getAll().entrySet()) {
            // The non-digit after the id keeps alarm 10 out when id is 1: "Alarm10Name" fails
            // "Alarm1\D.*" because the next character, '0', is a digit.
            if (e.getKey().matches("Alarm" + id + "\\D.*")) {
                out.put(e.getKey(), e.getValue());
            }
        }
        return out;
    }

    @Test
    public void copyingOrDeletingAlarm1LeavesAlarm10Alone() throws Exception {
        Alarm one = null;
        // Eleven alarms are saved so that alarms with ids 1 and 10, whose key prefixes overlap,
        // both exist for the checks below.
        for (int i = 0; i <= 10; i++) {
            Alarm alarm = saveAlarm(app, "a" + i, 7, i, true, Calendar.MONDAY);
            one = i == 1 ? alarm : one;
        }
        SharedPreferences sp = app.getSharedPreferences("com.cyrovik.alarms", 0);
        Map<String, Object> ten = storedValues(10);
        Set<String> before = new HashSet<>(sp.getAll().keySet());

        // The copy must add exactly as many keys as alarm 1 holds, so no key of alarm 10 is copied
        // along.
        int copy = AlarmService.copyAlarm(app, one.id);
        Set<String> added = new HashSet<>(sp.getAll().keySet());
        added.removeAll(before);
        assertEquals(storedValues(1).size(), added.size());
        assertEquals("a1", new AlarmManager(app).getAlarmById(copy).name);

        // Deleting alarm 1 must leave alarm 10's stored values and its single system alarm
        // unchanged.
        one.delete();
        assertFalse(AlarmService.existsAlarm(1, app));
        assertEquals(ten, storedValues(10));
        assertEquals(1, systemAlarms(10, app).size());
    }

    @Test
    public void pendingSnoozeSettingsCanBeResetAndSetAgainBeforeTheyAreSaved() {
        PreferenceManager settings = new PreferenceManager(app);
        // Values are pending until commit; after removePrefs for alarm 1 and slot 0, setting
        // PlayMode again must still survive, so the read gives 3 and neither 2 nor the default -1.
        settings.setInt("PlayMode", 2, 1, 0);
        settings.removePrefs(1, 0);
        settings.setInt("PlayMode", 3, 1, 0);
        settings.commit();
        assertEquals(3, new PreferenceManager(app).getInt("PlayMode", -1, 1, 0));
    }
}
