/*
 * Reposts the notification saying alarms are active, but only when the ShowNotification default
 * preference is true; if it is off or unset, the broadcast is ignored.
 */
package com.cyrovik.wecker.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.cyrovik.wecker.helper.NotificationHelper;

public class NotificationUpdateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        if (sp.getBoolean("ShowNotification", false)) {
            NotificationHelper.showAlarmsAreActiveNotification(context);
        }
    }

}
