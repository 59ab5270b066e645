/*
 * Orders alarms by their next occurrence, counting deactivated ones too. Alarms with no next time
 * sort after all others, and two of them compare equal.
 */
package com.cyrovik.wecker.alarm.Comparator;

import com.cyrovik.wecker.alarm.Alarm;

import java.util.Calendar;
import java.util.Comparator;

/**
 * Compares two Alarms by time of appearance, inclusive all deactivated/disabled Alarms
 */
public class TimeComparator implements Comparator<Alarm> {
    @Override
    public int compare(final Alarm o1, final Alarm o2) {

        final Calendar time1 = o1.getNextAlarmIgnoreDeactivated();
        final Calendar time2 = o2.getNextAlarmIgnoreDeactivated();
        if (time1 == null && time2 == null)
            return 0;
        else if (time1 == null)
            return 1;
        else if (time2 == null)
            return -1;

        // Compares whole seconds as an int. An alarm at 10:00:30 against one at 10:00:00 gives 30,
        // so the first sorts later.
        return (int) (time1.getTimeInMillis() / 1000 - time2.getTimeInMillis() / 1000);
    }
}
