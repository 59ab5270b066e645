/*
 * Turns the chosen hour entry back into a 24-hour value in alarm.hour, then reports value 2.
 */
package com.cyrovik.wecker;

class HourPickerCallback implements ValueCallback {
    final SetAlarmActivity activity;
    private final ValuePicker picker;

    HourPickerCallback(SetAlarmActivity activity, ValuePicker picker) {
        this.activity = activity;
        this.picker = picker;
    }

    @Override
    public void onValueSelected(int position) {
        String hourItem = picker.getItem(position);
        if (SettingsUtils.uses24HourClock(activity)) {
            // In 24-hour mode an entry is the R.string.stunde text, one separator character, then
            // the number. For example, with a 6-character label the number starts at offset 7.
            int length = activity.getResources().getString(R.string.stunde).length();
            activity.alarm.hour = Integer.valueOf(hourItem.substring(length + 1));
        } else {
            // In 12-hour mode the first two characters are the hour and the marker starts at
            // offset 3. "07" with pm gives 19, "12" with pm stays 12, and "12" without pm becomes
            // 0.
            int hour = Integer.valueOf(hourItem.substring(0, 2));
            if (hourItem.substring(3).equals(activity.getString(R.string.pm))) {
                if (hour < 12) {
                    hour += 12;
                }
            } else if (hour == 12) {
                hour = 0;
            }
            activity.alarm.hour = hour;
        }
        activity.onPickedValue(2);
    }
}
