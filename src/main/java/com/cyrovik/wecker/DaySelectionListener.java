/*
 * Takes the weekday selection from a list dialog and copies it into the activity's alarm. It then
 * either advances with value 5 or, when nothing was ticked, shows a toast.
 */
package com.cyrovik.wecker;

import android.util.Log;

import java.util.List;

class DaySelectionListener implements ListCallback {
    final SetAlarmActivity activity;

    DaySelectionListener(SetAlarmActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResult(List days) {
        Log.i("SetAlarmActivity", "listSelected: " + days.toString());
        // Index 0 is Monday and index 6 is Sunday. The list needs at least seven Boolean entries,
        // or the cast or get throws.
        activity.alarm.monday = (Boolean) days.get(0);
        activity.alarm.tuesday = (Boolean) days.get(1);
        activity.alarm.wednesday = (Boolean) days.get(2);
        activity.alarm.thursday = (Boolean) days.get(3);
        activity.alarm.friday = (Boolean) days.get(4);
        activity.alarm.saturday = (Boolean) days.get(5);
        activity.alarm.sunday = (Boolean) days.get(6);
        // When all seven days are false, the toast is posted to the UI thread and the dialog flow
        // does not advance.
        if (!activity.alarm.monday && !activity.alarm.tuesday && !activity.alarm.wednesday && !activity.alarm.thursday && !activity.alarm.friday && !activity.alarm.saturday && !activity.alarm.sunday) {
            activity.runOnUiThread(new NoDaySelectedToast(this));
        } else {
            activity.onPickedValue(5);
        }
    }
}
