/*
 * Timer task that releases the receiver's wake lock when one exists and is still held.
 */
package com.cyrovik.wecker;

import java.util.TimerTask;

class PhoneReceiverReleaseTask extends TimerTask {
    final phoneReceiver receiver;

    PhoneReceiverReleaseTask(phoneReceiver pr) {
        this.receiver = pr;
    }

    @Override
    public void run() {
        if (receiver.wakeLock != null && receiver.wakeLock.isHeld()) {
            receiver.wakeLock.release();
        }
    }
}
