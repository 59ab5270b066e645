/*
 * Orders alarms by when they next ring. Null alarms and alarms without a next time go last, and
 * two such alarms compare equal.
 */
package com.cyrovik.wecker.alarm.Comparator;

import com.cyrovik.wecker.alarm.Alarm;

import java.util.Comparator;

/**
 * Compares two Alarms by time of appearence
 */
public class TimeComparatorActive implements Comparator<Alarm> {
    @Override
    public int compare(final Alarm o1, final Alarm o2) {
        if ((o1 == null && o2 == null) || (o1 != null && o1.getNextAlarm() == null && o2.getNextAlarm() == null))
            return 0;
        else if (o1 == null || o1.getNextAlarm() == null)
            return 1;
        else if (o2 == null || o2.getNextAlarm() == null)
            return -1;

        // Long.compare orders millisecond values without subtracting them, so the sign is right
        // for any pair.
        return Long.compare(o1.getNextAlarm().getTimeInMillis(), o2.getNextAlarm().getTimeInMillis());
    }
}
