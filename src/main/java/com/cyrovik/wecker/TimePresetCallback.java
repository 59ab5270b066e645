/*
 * Handles a time preset choice. An unchanged entry reports value 1. Otherwise Alarm.parseTime
 * fills alarm.hour and alarm.minute from indexes 0 and 1, and value 5 is reported.
 */
package com.cyrovik.wecker;

class TimePresetCallback implements ValueCallback {
    final SetAlarmActivity activity;
    private final ValuePicker picker;
    final String originalValue;

    TimePresetCallback(SetAlarmActivity activity, ValuePicker picker, String originalValue) {
        this.activity = activity;
        this.picker = picker;
        this.originalValue = originalValue;
    }

    @Override
    public void onValueSelected(int position) {
        String timeString = picker.getItem(position);
        // The text is compared exactly with the value the picker was opened with.
        if (timeString.equals(originalValue)) {
            activity.onPickedValue(1);
        } else {
            int[] alarmTime = Alarm.parseTime(timeString, activity);
            activity.alarm.hour = alarmTime[0];
            activity.alarm.minute = alarmTime[1];
            activity.onPickedValue(5);
        }
    }
}
