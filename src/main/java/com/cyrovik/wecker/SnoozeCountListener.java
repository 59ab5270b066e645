/*
 * IntCallback that stores the delivered count as alarm.repeatCount. Unlike the picker callbacks,
 * it does not call onPickedValue.
 */
package com.cyrovik.wecker;

class SnoozeCountListener implements IntCallback {
    final SetAlarmActivity activity;

    SnoozeCountListener(SetAlarmActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResult(int count) {
        this.activity.alarm.repeatCount = count;
    }
}
