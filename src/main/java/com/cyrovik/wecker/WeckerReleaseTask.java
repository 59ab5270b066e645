/*
 * Timer task that releases WeckerStarter's wake lock if it is still held and logs otherwise; the
 * isHeld check avoids releasing an already released lock.
 */
package com.cyrovik.wecker;

import java.util.TimerTask;

class WeckerReleaseTask extends TimerTask {
    final WeckerStarter starter;

    WeckerReleaseTask(WeckerStarter starter) {
        this.starter = starter;
    }

    @Override
    public void run() {
        Logger.logDebug("release WakeLock1");
        if (starter.wakeLock.isHeld()) {
            starter.wakeLock.release();
        } else Logger.logDebug("wakeLock1 ist nicht gehalten");
    }
}
