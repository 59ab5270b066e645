package com.cyrovik.wecker;

import static com.cyrovik.wecker.TestHelper.idle;
import static com.cyrovik.wecker.TestHelper.saveAlarm;
import static com.cyrovik.wecker.TestHelper.startedService;
import static com.cyrovik.wecker.TestHelper.systemAlarms;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.AlarmClock;

import com.cyrovik.wecker.activity.IntentActivity;
import com.cyrovik.wecker.activity.MainActivity;
import com.cyrovik.wecker.alarm.Alarm;
import com.cyrovik.wecker.alarm.AlarmManager;
import com.cyrovik.wecker.dialog.ConsentStatus;
import com.cyrovik.wecker.job.AlarmJob;
import com.cyrovik.wecker.receiver.NotificationUpdateReceiver;
import com.cyrovik.wecker.service.AlarmService;
import com.cyrovik.wecker.service.SettingsSync;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.PutDataRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * The app started as Android or another app starts it: alarm requests, boot, update, consent on
 * the next start, the watch, special wake-up times.
 */
@RunWith(RobolectricTestRunner.class)
public class SystemEntryTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(app);

    private IntentActivity request(Intent intent) {
        IntentActivity activity = Robolectric.buildActivity(IntentActivity.class, intent.setClass(app, IntentActivity.class)).setup().get();
        idle();
        assertTrue(activity.isFinishing());
        return activity;
    }

    private Alarm alarm(String name) {
        return new AlarmManager(app).getAlarmByName(name);
    }

    @Test
    public void setAlarmRequestWithoutUiIsSavedAndScheduled() {
        IntentActivity activity = request(new Intent(AlarmClock.ACTION_SET_ALARM).putExtra(AlarmClock.EXTRA_HOUR, 7).putExtra(AlarmClock.EXTRA_MINUTES, 30)
                .putExtra(AlarmClock.EXTRA_MESSAGE, "Gym").putExtra(AlarmClock.EXTRA_SKIP_UI, true).putExtra(AlarmClock.EXTRA_VIBRATE, false)
                .putExtra(AlarmClock.EXTRA_DAYS, new ArrayList<>(Arrays.asList(Calendar.MONDAY, Calendar.FRIDAY)))
                .putExtra(AlarmClock.EXTRA_RINGTONE, "content://media/internal/audio/media/9"));
        Alarm gym = alarm("Gym");
        assertTrue(gym.active && gym.repeat && gym.monday && gym.friday && !gym.tuesday && !gym.vibrate && gym.hour == 7 && gym.minute == 30);
        assertEquals(2, systemAlarms(gym.id, app, activity).size());
        com.cyrovik.wecker.preferences.PreferenceManager tones = new com.cyrovik.wecker.preferences.PreferenceManager(app);
        assertEquals("content://media/internal/audio/media/9", tones.getString("RingtoneUri", "", gym.id, -1));
        assertEquals(2, tones.getInt("PlayMode", -1, gym.id, -1));
        assertFalse(prefs.contains("PlayMode"));
    }

    @Test
    public void setAlarmRequestWithUiOrWithoutAnHourOpensThePrefilledEditor() {
        IntentActivity activity = request(new Intent(AlarmClock.ACTION_SET_ALARM).putExtra(AlarmClock.EXTRA_HOUR, 6).putExtra(AlarmClock.EXTRA_MINUTES, 15)
                .putExtra(AlarmClock.EXTRA_MESSAGE, "Train"));
        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals("com.cyrovik.wecker.showAlarm", editor.getAction());
        assertEquals("Train", editor.getStringExtra("Name"));
        assertEquals(6, editor.getIntExtra("Stunde", -1));
        assertTrue(new AlarmManager(app).getAllAlarms().isEmpty());

        // no hour: the editor opens even when the UI was to be skipped
        activity = request(new Intent(AlarmClock.ACTION_SET_ALARM).putExtra(AlarmClock.EXTRA_SKIP_UI, true));
        editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(0, editor.getIntExtra("Stunde", -1));
        assertEquals(app.getString(R.string.alarm), editor.getStringExtra("Name"));
        assertTrue(new AlarmManager(app).getAllAlarms().isEmpty());
    }

    @Test
    public void showAndDismissRequestsOpenTheListAndSwitchAlarmsOff() throws Exception {
        assertEquals(MainActivity.class.getName(), shadowOf(request(new Intent(AlarmClock.ACTION_SHOW_ALARMS))).getNextStartedActivity().getComponent().getClassName());
        saveAlarm(app, "Gym", 18, 30, true, Calendar.MONDAY);
        saveAlarm(app, "Work", 6, 45, true, Calendar.TUESDAY);
        saveAlarm(app, "Nap", 13, 0, true, Calendar.SUNDAY);
        saveAlarm(app, "Lunch", 12, 0, true, Calendar.SUNDAY);

        request(new Intent(AlarmClock.ACTION_DISMISS_ALARM).putExtra(AlarmClock.EXTRA_ALARM_SEARCH_MODE, AlarmClock.ALARM_SEARCH_MODE_LABEL)
                .putExtra(AlarmClock.EXTRA_MESSAGE, "Gym"));
        assertFalse(alarm("Gym").active);
        assertEquals(app.getResources().getQuantityString(R.plurals.alarmsDeactivated, 1, 1), ShadowToast.getTextOfLatestToast());

        request(new Intent(AlarmClock.ACTION_DISMISS_ALARM).putExtra(AlarmClock.EXTRA_ALARM_SEARCH_MODE, AlarmClock.ALARM_SEARCH_MODE_TIME)
                .putExtra(AlarmClock.EXTRA_HOUR, 1).putExtra(AlarmClock.EXTRA_MINUTES, 0).putExtra(AlarmClock.EXTRA_IS_PM, true));
        assertFalse(alarm("Nap").active);
        request(new Intent(AlarmClock.ACTION_DISMISS_ALARM).putExtra(AlarmClock.EXTRA_ALARM_SEARCH_MODE, AlarmClock.ALARM_SEARCH_MODE_TIME)
                .putExtra(AlarmClock.EXTRA_HOUR, 12).putExtra(AlarmClock.EXTRA_MINUTES, 0).putExtra(AlarmClock.EXTRA_IS_PM, true));
        assertFalse(alarm("Lunch").active);

        request(new Intent(AlarmClock.ACTION_DISMISS_ALARM).putExtra(AlarmClock.EXTRA_ALARM_SEARCH_MODE, AlarmClock.ALARM_SEARCH_MODE_NEXT));
        assertFalse(alarm("Work").active);

        request(new Intent(AlarmClock.ACTION_DISMISS_ALARM).putExtra(AlarmClock.EXTRA_ALARM_SEARCH_MODE, AlarmClock.ALARM_SEARCH_MODE_LABEL)
                .putExtra(AlarmClock.EXTRA_MESSAGE, "Nobody"));
        assertEquals(app.getResources().getQuantityString(R.plurals.alarmsDeactivated, 0, 0), ShadowToast.getTextOfLatestToast());

        Alarm gym = alarm("Gym");
        gym.active = true;
        gym.save();
        request(new Intent(AlarmClock.ACTION_DISMISS_ALARM).putExtra(AlarmClock.EXTRA_ALARM_SEARCH_MODE, AlarmClock.ALARM_SEARCH_MODE_ALL));
        assertFalse(alarm("Gym").active);
    }

    @Test
    public void bootReschedulesTheAlarmsAndSetsThePeriodicRefresh() throws Exception {
        Alarm weekly = saveAlarm(app, "Work", 6, 45, true, Calendar.MONDAY);
        Alarm once = saveAlarm(app, "Once", 6, 45, false, Calendar.MONDAY);
        app.getSharedPreferences("com.cyrovik.alarms", 0).edit().putLong("Alarm" + once.id + "LastAlarm", System.currentTimeMillis() - 120000).commit();
        for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm set : systemAlarms(weekly.id, app)) {
            set.operation.cancel();
        }

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        idle();
        JobScheduler jobs = app.getSystemService(JobScheduler.class);
        assertNotNull(jobs.getPendingJob(56));
        assertTrue(jobs.getPendingJob(57).isPeriodic());

        AlarmJob job = Robolectric.buildService(AlarmJob.class).create().get();
        job.onStartJob(TestHelper.jobParameters(jobs.getPendingJob(56)));
        assertEquals(1, systemAlarms(weekly.id, app, job).size());
        assertFalse(alarm("Once").active);
        assertTrue(systemAlarms(NotificationUpdateReceiver.class, -1, app, job).get(0).interval == android.app.AlarmManager.INTERVAL_DAY);
        assertNotNull(startedService(app, SettingsSync.class));
    }

    /** A scheduler with no slot left for a periodic job. */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class FullJobScheduler extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        @Implementation
        @Override
        public int schedule(JobInfo job) {
            if (job.isPeriodic()) {
                throw new IllegalStateException("no slot left");
            }
            return super.schedule(job);
        }
    }

    @Test
    @Config(shadows = FullJobScheduler.class)
    public void bootWithAFullSchedulerStillReschedulesTheAlarms() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        idle();
        JobScheduler jobs = app.getSystemService(JobScheduler.class);
        assertNotNull(jobs.getPendingJob(56));
        assertNull(jobs.getPendingJob(57));
    }

    @Test
    public void updateConvertsOldSettingsOncePerVersion() {
        // a version below 77 kept the weather position and the texts in com.cyrovik.prefs
        app.getSharedPreferences("com.cyrovik.prefs", 0).edit().putFloat("Lat", 48.1f).putFloat("Lon", 11.6f).commit();
        prefs.edit().putInt("lastAppVersion", 60).putBoolean("showSetup", false).commit();
        ((MyApplication) app).onCreate();
        assertEquals(158, prefs.getInt("lastAppVersion", -1));
        assertEquals(48.1f, prefs.getFloat("PROVIDERweatherFull_PositionLat", 0), 0.001f);
        assertTrue(prefs.getBoolean("showSetup", false));

        // one below 128 stored rates as fractions and the unit as a Celsius flag; below 138 the
        // periodic refresh is set up again
        app.getSharedPreferences("com.cyrovik.prefs", 0).edit().putFloat("SNOOZE0PREFSpeechRate", 0.75f).putBoolean("Celsius", false).commit();
        prefs.edit().putInt("lastAppVersion", 120).commit();
        ((MyApplication) app).onCreate();
        assertEquals(75, prefs.getInt("SpeechRate", -1));
        assertEquals("f", prefs.getString("weatherUnit", null));
        assertNotNull(app.getSystemService(JobScheduler.class).getPendingJob(57));

        // the same version again converts nothing
        prefs.edit().putString("weatherUnit", "k").commit();
        ((MyApplication) app).onCreate();
        assertEquals("k", prefs.getString("weatherUnit", null));
    }

    @Test
    public void consentChoiceIsReadBackOnTheNextStart() {
        MyApplication.setConsentStatus(app, ConsentStatus.NON_PERSONALIZED);
        MyApplication.consentStatus = null;
        ((MyApplication) app).onCreate();
        assertEquals(ConsentStatus.NON_PERSONALIZED, MyApplication.consentStatus);
        assertFalse(MyApplication.birne);
    }

    /** Runs the watch sync started last, as Android runs the service, and returns what it pushed. */
    private PutDataRequest pushed(String path) throws InterruptedException {
        Robolectric.buildService(SettingsSync.class, startedService(app, SettingsSync.class)).create().startCommand(0, 1);
        for (int i = 0; i < 200; i++) {
            Thread.sleep(25);
            idle();
            synchronized (DataApi.PUT_REQUESTS) {
                for (PutDataRequest request : DataApi.PUT_REQUESTS) {
                    if (request.getPath().equals(path)) {
                        return request;
                    }
                }
            }
        }
        throw new AssertionError("nothing pushed to " + path);
    }

    @Test
    public void addedChangedAndDeletedAlarmsArePushedToTheWatch() throws Exception {
        DataApi.PUT_REQUESTS.clear();
        Alarm alarm = saveAlarm(app, "Work", 6, 45, true, Calendar.MONDAY);
        String actions = "/mrk/sprechenderwecker/handheld/action/";
        assertEquals("Work", pushed(actions + "alarmadded/" + alarm.id).getDataMap().getString("Alarm" + alarm.id + "Name", null));
        alarm.name = "Office";
        alarm.save();
        assertEquals("Office", pushed(actions + "alarmchanged/" + alarm.id).getDataMap().getString("Alarm" + alarm.id + "Name", null));
        alarm.delete();
        assertEquals(1, pushed(actions + "alarmdeleted/" + alarm.id).getDataMap().getInt("alarmAction", -1));
    }

    @Test
    public void specialWakeUpTimeMovesTheNextRingAndTheSystemAlarm() throws Exception {
        Alarm alarm = saveAlarm(app, "Work", 6, 45, true, Calendar.THURSDAY);
        Calendar next = alarm.getNextAlarm();
        int day = next.get(Calendar.DAY_OF_MONTH), month = next.get(Calendar.MONTH), year = next.get(Calendar.YEAR);
        AlarmService.setSpecialWakeUpTimeForAlarmOnDay(app, alarm.id, day, month, year, 9, 30);
        assertEquals(1, AlarmService.getSpecialWakeUpAndIgnoreTimes(app, alarm.id).length);
        Calendar moved = alarm.getNextAlarm();
        assertEquals(day, moved.get(Calendar.DAY_OF_MONTH));
        assertEquals(9, moved.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, moved.get(Calendar.MINUTE));

        AlarmService.doWork(app);
        List<org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm> ring = systemAlarms(alarm.id, app);
        assertEquals(1, ring.size());
        assertEquals(moved.getTimeInMillis() / 60000, ring.get(0).triggerAtTime / 60000);

        AlarmService.resetAlarmForAllTimes(app, alarm.id);
        assertEquals(6, alarm.getNextAlarm().get(Calendar.HOUR_OF_DAY));
    }

    @Test
    public void specialWakeUpTimeTodayDecidesWhetherTodaysRingHasPassed() throws Exception {
        Calendar now = Calendar.getInstance();
        // both times below must lie within today
        while (now.get(Calendar.HOUR_OF_DAY) == 23 && now.get(Calendar.MINUTE) >= 58) {
            Thread.sleep(1000);
            now = Calendar.getInstance();
        }
        int day = now.get(Calendar.DAY_OF_MONTH), month = now.get(Calendar.MONTH), year = now.get(Calendar.YEAR);
        Alarm passed = saveAlarm(app, "passed", 23, 59, true, now.get(Calendar.DAY_OF_WEEK));
        Alarm later = saveAlarm(app, "later", 0, 0, true, now.get(Calendar.DAY_OF_WEEK));
        AlarmService.setSpecialWakeUpTimeForAlarmOnDay(app, passed.id, day, month, year, 0, 0);
        AlarmService.setSpecialWakeUpTimeForAlarmOnDay(app, later.id, day, month, year, 23, 59);
        AlarmService.doWork(app);

        Calendar expected = (Calendar) now.clone();
        expected.set(Calendar.HOUR_OF_DAY, 23);
        expected.set(Calendar.MINUTE, 59);
        assertEquals(expected.getTimeInMillis() / 60000, systemAlarms(later.id, app).get(0).triggerAtTime / 60000);
        expected.add(Calendar.DAY_OF_YEAR, 7);
        assertEquals(expected.getTimeInMillis() / 60000, systemAlarms(passed.id, app).get(0).triggerAtTime / 60000);
    }
}
