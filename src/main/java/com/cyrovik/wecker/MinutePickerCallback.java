/*
 * Parses the chosen minute entry into alarm.minute and reports value 5. The number is the text
 * after the R.string.minute label plus one separator character, so with a 6-character label it
 * starts at offset 7.
 */
package com.cyrovik.wecker;

class MinutePickerCallback implements ValueCallback {
    final SetAlarmActivity activity;
    private final ValuePicker picker;

    MinutePickerCallback(SetAlarmActivity activity, ValuePicker picker) {
        this.activity = activity;
        this.picker = picker;
    }

    @Override
    public void onValueSelected(int position) {
        String minuteItem = picker.getItem(position);
        int length = activity.getResources().getString(R.string.minute).length();
        activity.alarm.minute = Integer.valueOf(minuteItem.substring(length + 1));
        activity.onPickedValue(5);
    }
}
