/*
 * Handles the standard AlarmClock intents that other apps and voice assistants send, and then
 * finishes without a screen of its own. SET_ALARM builds an Alarm from the extras and either saves
 * it directly, when SKIP_UI is set and the hour is valid, or opens MainActivity with the values
 * filled in. SHOW_ALARMS opens MainActivity. DISMISS_ALARM finds alarms by search mode,
 * deactivates them, and reports the result through success or failure, as a voice reply inside a
 * voice session or as a toast otherwise.
 */
package com.cyrovik.wecker.activity;

import android.app.Activity;
import android.app.VoiceInteractor;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.AlarmClock;
import android.widget.Toast;

import com.cyrovik.wecker.ContextWrapper;
import com.cyrovik.wecker.Log_;
import com.cyrovik.wecker.MyApplication;
import com.cyrovik.wecker.R;
import com.cyrovik.wecker.Var;
import com.cyrovik.wecker.alarm.Alarm;
import com.cyrovik.wecker.alarm.AlarmManager;
import com.cyrovik.wecker.helper.LanguageHelper;
import com.cyrovik.wecker.preferences.PreferenceManager;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Verarbeiten den Intent aus der Uhr-App
 */

public class IntentActivity extends Activity {

    private static final String TAG = "IntentActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String action = getIntent().getAction();
        // SHOW_ALARMS and DISMISS_ALARM are only handled from the API levels that define them; on
        // older devices, and for any other action, the activity just finishes.
        if(action.equals(AlarmClock.ACTION_SET_ALARM)){
            parseSetAction();
        } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && action.equals(AlarmClock.ACTION_SHOW_ALARMS)){
            parseShowAction();
        } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && action.equals(AlarmClock.ACTION_DISMISS_ALARM)){
            parseDismissAction();
        }
        // This activity has no screen of its own; it never stays open.
        finish();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ContextWrapper.wrap(newBase, Var.getLocaleFromString(MyApplication.language)));
    }

    private void parseSetAction(){
        Intent intent = getIntent();
        // The hour defaults to -1 so that a missing hour fails the range check below; minutes
        // default to 0 and are not range-checked.
        int hour = intent.getIntExtra(AlarmClock.EXTRA_HOUR, -1), minutes = intent.getIntExtra(AlarmClock.EXTRA_MINUTES, 0);
        String name = intent.getStringExtra(AlarmClock.EXTRA_MESSAGE), ringtone = null;
        // A missing or empty message falls back to the R.string.alarm text.
        if(name == null || name.isEmpty()){
            name = getString(R.string.alarm);
        }
        boolean createNow = intent.getBooleanExtra(AlarmClock.EXTRA_SKIP_UI, false);
        // A missing or out-of-range hour becomes 0 and forces the UI path, so the alarm is never
        // saved silently with that hour.
        if(hour < 0 || hour > 23){
            hour = 0;
            createNow = false;
        }
        Alarm alarm = new Alarm(-1, -1, this, false);
        alarm.hour = hour;
        alarm.minute = minutes;
        alarm.name = name;
        // All days are cleared first, so only the days from EXTRA_DAYS or the single computed next
        // day end up set.
        alarm.setAllDaysFalse();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // EXTRA_DAYS holds Calendar day constants, SUNDAY = 1 through SATURDAY = 7, and they
            // are passed to setDay unchanged.
            ArrayList<Integer> days = intent.getIntegerArrayListExtra(AlarmClock.EXTRA_DAYS);
            if (days != null && !days.isEmpty()) {
                for (Integer day : days) {
                    alarm.setDay(day, true);
                }
                alarm.repeat = true;
            }
            // Vibrate keeps the alarm's current value when the extra is absent.
            alarm.vibrate = intent.getBooleanExtra(AlarmClock.EXTRA_VIBRATE, alarm.vibrate);
            ringtone = intent.getStringExtra(AlarmClock.EXTRA_RINGTONE);
        }
        alarm.active = true;

        /* Wenn die Uhrzeit heute schon vorbei ist, wird der Wecker auf den nächsten
        * Tag gestellt*/
        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(System.currentTimeMillis());
        int dayOfWeek = now.get(Calendar.DAY_OF_WEEK), nowHour = now.get(Calendar.HOUR_OF_DAY), nowMinute = now.get(Calendar.MINUTE);
        // Example: at 08:30, an alarm for 08:30 or 07:00 moves to the next day, while 09:00 stays
        // today. Saturday (7) plus one gives 8, which wraps to SUNDAY (1).
        if(hour < nowHour || (hour == nowHour && minutes <= nowMinute)){
            dayOfWeek++;
        }
        if(dayOfWeek > Calendar.SATURDAY){
            dayOfWeek = Calendar.SUNDAY;
        }
        // Only an alarm with no requested days gets the computed day; an alarm with days from
        // EXTRA_DAYS keeps exactly those days.
        if(alarm.isAllDays(false)){
            alarm.setDay(dayOfWeek, true);
        }

        if(createNow){
            long alarmTime = 0;

            try {
                // A negative id means the alarm has no id yet; lookForId is called before save so
                // the alarm is stored under a real id.
                if(alarm.id < 0){
                    alarm.lookForId();
                }
                Log_.d(TAG, "Intent: Don't show ui, save alarm", this);
                // If saving throws, alarmTime stays 0 and no voice reply confirms the alarm.
                alarmTime = alarm.save();
                if(ringtone != null){//Ringtonewert einlesen, falls vorhanden
                    PreferenceManager pref = new PreferenceManager(this);
                    // The ringtone and the ringtone play mode are stored under the alarm's id, so
                    // this step has to follow save.
                    pref.setString("RingtoneUri", ringtone, alarm.id, -1);
                    pref.setInt("PlayMode", Var.PLAY_MODE_RINGTONE, alarm.id, -1);
                    pref.commit();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A spoken confirmation is only given for a saved alarm inside a voice session on API 23 and above.
            if(alarmTime > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && isVoiceInteraction()){
                // The time difference is the spoken text, and the day and time from getFutureTime
                // are the text that is shown.
                String time = LanguageHelper.getTimeDifference(this, System.currentTimeMillis(), alarmTime);
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(alarmTime);
                String day_time = LanguageHelper.getFutureTime(this, cal);
                VoiceInteractor.Prompt message = new VoiceInteractor.Prompt(new CharSequence[]{ time }, day_time);
                VoiceInteractor.CompleteVoiceRequest request = new VoiceInteractor.CompleteVoiceRequest(message, null);
                getVoiceInteractor().submitRequest(request);
            }
        } else {
            // Instead of saving, passes the prepared values to MainActivity with
            // Var.ACTION_SHOW_ALARM; the ringtone extra is only added when it is non-empty.
            Intent createAlarmIntent = new Intent(this, MainActivity.class);
            createAlarmIntent.putExtra("Name", alarm.name)
                    .putExtra("Montag", alarm.monday)
                    .putExtra("Dienstag", alarm.tuesday)
                    .putExtra("Mittwoch", alarm.wednesday)
                    .putExtra("Donnerstag", alarm.thursday)
                    .putExtra("Freitag", alarm.friday)
                    .putExtra("Samstag", alarm.saturday)
                    .putExtra("Sonntag", alarm.sunday)
                    .putExtra("Vibrator", alarm.vibrate)
                    .putExtra("Wiederholen", alarm.repeat)
                    .putExtra("Stunde", alarm.hour)
                    .putExtra("Minute", alarm.minute);
            if(ringtone != null && !ringtone.isEmpty()){//Ringtonewert einlesen, falls vorhanden
                createAlarmIntent.putExtra("ringtone", ringtone);
            }
            createAlarmIntent.setAction(Var.ACTION_SHOW_ALARM);
            startActivity(createAlarmIntent);
        }
        finish();
    }

    private void parseShowAction(){
        // Opens the app's main screen; finishing right away keeps this activity off the back
        // stack.
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    private void parseDismissAction(){
        Intent intent = getIntent();
        // A dismiss request without a search mode falls back to showing the alarm list.
        if(intent.hasExtra(AlarmClock.EXTRA_ALARM_SEARCH_MODE)){
            AlarmManager manager = new AlarmManager(this);
            Alarm alarm;
            String searchMode = intent.getStringExtra(AlarmClock.EXTRA_ALARM_SEARCH_MODE);
            switch (searchMode){
                case AlarmClock.ALARM_SEARCH_MODE_ALL: {
                    int num = 0;
                    // Every active alarm is deactivated; only those whose save succeeds are counted.
                    // With none active, the reply reports 0.
                    for(Alarm a: manager.getAllAlarms()){
                        if(a.active){
                            a.active = false;
                            try {
                                a.save();
                                num++;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    success(num);
                    return;
                }
                case AlarmClock.ALARM_SEARCH_MODE_NEXT: {
                    // Only the next alarm that will ring is deactivated; if there is none, the
                    // request reports failure.
                    alarm = manager.getNextRingingAlarm();
                    break;
                }
                case AlarmClock.ALARM_SEARCH_MODE_TIME: {
                    int hour = intent.getIntExtra(AlarmClock.EXTRA_HOUR, 0), minutes = intent.getIntExtra(AlarmClock.EXTRA_MINUTES, 0);
                    // Example: hour 7 with IS_PM becomes 19, 12 with IS_PM stays 12 (noon). Results
                    // of 24 or more are reduced by 24.
                    if(intent.getBooleanExtra(AlarmClock.EXTRA_IS_PM, false) && hour < 12){
                        // The hour is converted to the 24-hour clock before searching by time.
                        hour += 12;
                    }
                    if(hour >= 24){
                        hour -= 24;
                    }
                    alarm = manager.getAlarmByTime(hour, minutes);
                    break;
                }
                case AlarmClock.ALARM_SEARCH_MODE_LABEL: {
                    String name = intent.getStringExtra(AlarmClock.EXTRA_MESSAGE);
                    // Looks the alarm up by its name, using the message extra as the label.
                    alarm = manager.getAlarmByName(name);
                    break;
                }
                // An unknown search mode throws out of onCreate, so finish is never reached.
                default: throw new IllegalArgumentException("Illegal search mode " + searchMode);
            }
            // The single alarm found is deactivated and saved; success(1) is reported only if the
            // save succeeds, and failure is reported when saving fails or no alarm matched.
            if(alarm != null){
                alarm.active = false;
                try {
                    alarm.save();
                    success(1);
                } catch (Exception e) {
                    e.printStackTrace();
                    failure();
                }
            } else {
                failure();
            }
        } else {
            parseShowAction();
        }
    }

    /**
     * Builds a plural message from num; inside a voice session on API 23 and above it completes
     * the voice request, otherwise it shows a short toast.
     */
    private void success(int num){
        String message = getResources().getQuantityString(R.plurals.alarmsDeactivated, num, num);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && isVoiceInteraction()) {
            VoiceInteractor.Prompt text = new VoiceInteractor.Prompt(new CharSequence[]{message}, message);
            VoiceInteractor.CompleteVoiceRequest request = new VoiceInteractor.CompleteVoiceRequest(text, null);
            getVoiceInteractor().submitRequest(request);
        } else {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reuses the plural text with a count of 0, so a failure reads the same as zero alarms
     * deactivated.
     */
    private void failure(){
        String message = getResources().getQuantityString(R.plurals.alarmsDeactivated, 0, 0);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && isVoiceInteraction()) {
            VoiceInteractor.Prompt text = new VoiceInteractor.Prompt(new CharSequence[]{message}, message);
            VoiceInteractor.CompleteVoiceRequest request = new VoiceInteractor.CompleteVoiceRequest(text, null);
            getVoiceInteractor().submitRequest(request);
        } else {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }
    }
}
