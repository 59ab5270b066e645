/*
 * Runs the ringing alarm as a foreground service driven by an "action" string extra. A start with
 * no action creates the sound helper and posts the alarm notification, while "stop", "snooze",
 * "open" and "exit" act on that running alarm. The sound helper lives in a static field, so later
 * commands and other classes reach the same instance; "stop" and "snooze" need an earlier
 * no-action start in the same process to have set it.
 */
package com.cyrovik.wecker.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.cyrovik.wecker.ContextWrapper;
import com.cyrovik.wecker.Log_;
import com.cyrovik.wecker.MyApplication;
import com.cyrovik.wecker.Var;
import com.cyrovik.wecker.activity.AlarmActivity;
import com.cyrovik.wecker.helper.AlarmSoundHelper;
import com.cyrovik.wecker.helper.NotificationHelper;

public class AlarmBackgroundService extends Service {

    private static final String TAG = "AlarmBackgroundService";
    private final IBinder mBinder = new LocalBinder();
    /**
     * Set by startAlarm and cleared by exit; shared by every instance of the service and readable
     * from other classes.
     */
    public static AlarmSoundHelper alarmSoundHelper;
    private Intent intent;

    /**
     * Hands bound clients this service instance, which only works for clients in the same process.
     */
    public class LocalBinder extends Binder {
        AlarmBackgroundService getService() {
            return AlarmBackgroundService.this;
        }
    }

    public AlarmBackgroundService() {
    }

    @Override
    public void onCreate() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        this.intent = intent;
        Log.i(TAG, "Received start id " + startId + ": " + intent);

        // Unrecognised action strings fall through the switch and do nothing.
        String action = intent.getStringExtra("action");
        Log.e(TAG, "ACTION " + action);
        if(action == null) {
            startAlarm();
        } else {
            switch(action) {
                case "stop":
                    stopAlarm();
                    break;
                case "snooze":
                    snooze();
                    break;
                case "open":
                    openActivity();
                    break;
                case "exit":
                    exit();
                    break;
            }
        }
        // The system does not recreate the service after killing it unless start intents are still
        // pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @SuppressWarnings("ConstantConditions")
    private void startAlarm() {
        alarmSoundHelper = new AlarmSoundHelper(this, intent);
        // The notification is built for the AlarmId extra, or -1 when it is absent, under the
        // fixed notification id 56456.
        startForeground(56456, NotificationHelper.getAlarmNotification(this, intent.getIntExtra("AlarmId", -1)));
    }

    private void stopAlarm() {
        alarmSoundHelper.turnOff();
    }

    private void snooze() {
        alarmSoundHelper.snooze();
    }

    private void openActivity() {
        Intent intent = new Intent(this, AlarmActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_NO_HISTORY
                        | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        Log_.d(TAG, "Start activity", this);
        startActivity(intent);
        // Leaves foreground and removes the notification, but keeps the service and the static
        // sound helper alive.
        stopForeground(true);
    }

    private void exit() {
        alarmSoundHelper = null;
        // Clearing the static field drops the only reference this class keeps to the sound helper.
        stopForeground(true);
        stopSelf();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(ContextWrapper.wrap(base, Var.getLocaleFromString(MyApplication.language)));
    }

}
