/*
 * Timer task that releases WeckerSchlummerStarter's wake lock if it is still held, logging when it
 * is not, so an already released lock is never released again.
 */
package com.cyrovik.wecker;

import java.util.TimerTask;

class WeckerSchlummerReleaseTask extends TimerTask {
    final WeckerSchlummerStarter starter;

    WeckerSchlummerReleaseTask(WeckerSchlummerStarter starter) {
        this.starter = starter;
    }

    @Override
    public void run() {
        Logger.logDebug("release WakeLock3");
        if (starter.wakeLock.isHeld()) {
            starter.wakeLock.release();
        } else Logger.logDebug("wakeLock3 ist nicht gehalten");
    }
}
