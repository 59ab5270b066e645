/*
 * Timer task that snoozes the WeckActivity when it fires, unless the activity reports the user as
 * active. It runs on the Timer's thread, not the UI thread.
 */
package com.cyrovik.wecker;

import java.util.TimerTask;

class WeckTimeoutTask extends TimerTask {
    final WeckActivity activity;

    WeckTimeoutTask(WeckActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        Logger.logDebug("Timer ");
        if (!this.activity.isUserActive()) {
            this.activity.snooze();
        }
    }
}
