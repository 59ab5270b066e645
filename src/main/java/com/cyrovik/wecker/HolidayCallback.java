/*
 * Sets alarm.repeat from the picked position, false for position 0 and true for any other, then
 * reports value 4 to the activity.
 */
package com.cyrovik.wecker;

class HolidayCallback implements ValueCallback {
    final SetAlarmActivity activity;

    HolidayCallback(SetAlarmActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onValueSelected(int position) {
        if (position == 0) {
            activity.alarm.repeat = false;
        } else {
            activity.alarm.repeat = true;
        }

        activity.onPickedValue(4);
    }
}
