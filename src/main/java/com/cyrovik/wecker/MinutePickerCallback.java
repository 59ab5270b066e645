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
        String minutePrefix = picker.getItem(position);
        int length = activity.getResources().getString(R.string.minute).length();
        String minuteString = minutePrefix.substring(length + 1);
        activity.alarm.minute = Integer.valueOf(minuteString);
        activity.onPickedValue(5);
    }
}
