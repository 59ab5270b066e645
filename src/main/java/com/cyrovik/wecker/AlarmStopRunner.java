/*
 * Runnable that stops the alarm on the static ShowAlarmActivity instance.
 */
package com.cyrovik.wecker;

final class AlarmStopRunner implements Runnable {
    @Override
    public void run() {
        ShowAlarmActivity.instance.stopAlarm();
    }
}
