/*
 * Shows a dialog asking whether to turn off the snooze of the alarm named by the "name" extra.
 * Confirming calls stopSnoozing for the "AlarmId" extra and sends a stop-snoozing message path
 * through MessageSendService; the other button or cancelling just finishes. stopSnoozing is public
 * and static, so it can clear snooze state from any context. It cancels the snooze notification
 * and the pending AlarmSnoozeStarter broadcast, resets the alarm's snooze counter and the stored
 * wake-up time, then shows the notification for active alarms.
 */
package com.cyrovik.wecker.activity;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.cyrovik.wecker.ContextWrapper;
import com.cyrovik.wecker.Log_;
import com.cyrovik.wecker.MyApplication;
import com.cyrovik.wecker.R;
import com.cyrovik.wecker.Var;
import com.cyrovik.wecker.helper.NotificationHelper;
import com.cyrovik.wecker.receiver.AlarmSnoozeStarter;
import com.cyrovik.wecker.service.MessageSendService;

public class NotificationActivity extends Activity {

    private static final String TAG = "NotificationActivity";
    /**
     * Holds the "AlarmId" extra, or -3 when that extra is missing; the confirm listener reads it
     * later.
     */
    private int id;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Passing null discards any saved state, so every creation builds a fresh dialog.
        super.onCreate(null);
        Log_.d(TAG, "NotificationActivity", this);

        id = getIntent().getIntExtra("AlarmId", -3);
        String name = getIntent().getStringExtra("name");

        final Resources res = this.getResources();
        final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                stopSnoozing(NotificationActivity.this, id);

                Log.d(TAG, "sendmes");
                Intent messageIntent = new Intent(NotificationActivity.this, MessageSendService.class);
                // The alarm id is appended to the path; for example, id 5 sends
                // "/mrk/sprechenderwecker/stopsnoozing/5".
                messageIntent.putExtra("msg", "/mrk/sprechenderwecker/stopsnoozing/" + NotificationActivity.this.id);
                startService(messageIntent);
                NotificationActivity.this.finish();
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(res.getString(R.string.turnOff) + "?")
                .setMessage(
                        res.getString(R.string.notiOff,
                                name))
                .setPositiveButton(R.string.turnOff,
                        clickListener)
                .setNegativeButton(R.string.notiOffB,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                NotificationActivity.this.finish();
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialogInterface) {
                NotificationActivity.this.finish();
            }
        });
        builder.create().show();
    }

    public static void stopSnoozing(Context context, int id) {
        NotificationHelper.cancelSnoozeNotification(context);

        AlarmManager am = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        // The cancel only matches a PendingIntent with request code 354 for the same
        // AlarmSnoozeStarter intent, so both have to stay identical to the ones used when the
        // snooze is scheduled.
        am.cancel(PendingIntent.getBroadcast(context, 354, new Intent(context,
                AlarmSnoozeStarter.class), PendingIntent.FLAG_CANCEL_CURRENT));

        SharedPreferences.Editor pref = context.getSharedPreferences(
                "com.cyrovik.schlummern", Context.MODE_PRIVATE).edit();

        // Resets the counter stored as "Alarm<id>Schlummer" in the "com.cyrovik.schlummern"
        // preferences; commit writes it synchronously.
        pref.putInt("Alarm" + id + "Schlummer", 0);
        pref.commit();

        SharedPreferences.Editor editor = PreferenceManager
                .getDefaultSharedPreferences(context).edit();
        // A wake-up time of 0 clears the stored snooze time.
        editor.putLong("snoozeWakeUpTime", 0L);
        editor.commit();

        // Shown only after all snooze state has been cleared.
        NotificationHelper.showAlarmsAreActiveNotification(context);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // On API 23 and above the window is made visible explicitly in onStart, before onResume.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            setVisible(true);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ContextWrapper.wrap(newBase, Var.getLocaleFromString(MyApplication.language)));
    }
}
