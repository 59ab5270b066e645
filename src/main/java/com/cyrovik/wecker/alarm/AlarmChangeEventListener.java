/*
 * Callbacks for when an Alarm is changed, removed or added.
 */
package com.cyrovik.wecker.alarm;

public interface AlarmChangeEventListener {
    void alarmChanged(Alarm alarm);
    void alarmRemoved(Alarm alarm);
    void alarmAdd(Alarm alarm);
}
