/*
 * Drives a ring end to end under Robolectric: a broadcast to a receiver, then the
 * AlarmBackgroundService intent that broadcast starts, then a service built from that intent, its
 * foreground notification, and the AlarmActivity opened from that notification's full-screen
 * intent. Setup records every MediaPlayer the app creates in players and gives the fallback tone a
 * known duration, and playing() polls those players. Every context the helpers build (the
 * application, each service, each screen) goes into contexts, and scheduled() searches all of them
 * for system alarms.
 */
package com.cyrovik.wecker.receiver;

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

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.cyrovik.wecker.MyApplication;
import com.cyrovik.wecker.R;
import com.cyrovik.wecker.activity.AlarmActivity;
import com.cyrovik.wecker.activity.MainActivity;
import com.cyrovik.wecker.activity.NotificationActivity;
import com.cyrovik.wecker.alarm.Alarm;
import com.cyrovik.wecker.dialog.ConsentStatus;
import com.cyrovik.wecker.service.AlarmBackgroundService;
import com.cyrovik.wecker.service.AlarmService;
import com.cyrovik.wecker.service.MessageSendService;
import com.cyrovik.wecker.service.ProgressService;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * An alarm rings as Android starts it: the AlarmStarter broadcast, the foreground service, its
 * notification and the alarm screen; then snooze, dismiss and the notifications.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmRingTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the create listener set in tones(); playing() copies it before each scan.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    /**
     * The app's packaged tone, addressed by resource id; the tests expect it to play when no other
     * tone is chosen or found.
     */
    private final Uri fallbackTone = Uri.parse("android.resource://com.cyrovik.wecker/" + R.raw.abc);
    private final List<Context> contexts = new ArrayList<>();

    @Before
    public void tones() {
        // The listener only sees players constructed after it is set, so it must be registered
        // before any service is built.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // ShadowMediaPlayer refuses a data source it has no MediaInfo for, so the fallback tone
        // gets one: 2000 ms long, prepared with no delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, fallbackTone), new ShadowMediaPlayer.MediaInfo(2000, 0));
        contexts.add(app);
    }

    @After
    public void noHelperLeft() {
        // The field is static and outlives the test's service, so it is cleared after each test.
        AlarmBackgroundService.alarmSoundHelper = null;
    }

    private MediaPlayer playing() throws InterruptedException {
        // Polls up to 100 times, 50 ms apart (about 5 s), and returns the first player reporting
        // playing, so a tone that starts a little after the ring still counts.
        for (int i = 0; i < 100; i++) {
            // Scans a copy, so a player added by the create listener during the scan cannot break
            // the iteration.
            for (MediaPlayer p : new ArrayList<>(players)) {
                if (p.isPlaying()) {
                    return p;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no tone plays");
    }

    private boolean vibrating() {
        return shadowOf(app.getSystemService(Vibrator.class)).isVibrating();
    }

    private int snoozeCount(Alarm alarm) {
        // The per-alarm snooze counter under the key Alarm<id>Schlummer; -1 means the key was
        // never written, so a test can tell a reset to 0 from no write at all.
        return app.getSharedPreferences("com.cyrovik.schlummern", 0).getInt("Alarm" + alarm.id + "Schlummer", -1);
    }

    /** The service that rings, started the way a broadcast starts it. */
    private AlarmBackgroundService startService(Class<?> receiver, Intent broadcast, int alarmId) {
        // setClass addresses the broadcast to the given receiver only, and idle() is called before
        // the started service is looked for.
        app.sendBroadcast(broadcast.setClass(app, receiver));
        idle();
        Intent started;
        // Intents carrying an "action" extra are commands to a running service, such as "exit",
        // not a new ring, so they are passed over until one without it comes.
        do {
            started = startedService(app, AlarmBackgroundService.class);
        } while (started.hasExtra("action"));
        assertEquals(alarmId, started.getIntExtra("AlarmId", -1));
        // The service is built from that very intent, created, then given it as start id 1.
        AlarmBackgroundService service = Robolectric.buildService(AlarmBackgroundService.class, started).create().startCommand(0, 1).get();
        contexts.add(service);
        return service;
    }

    private AlarmBackgroundService ring(Alarm alarm) {
        // ExtraTime is set to now, although the alarm is saved for 6:45; compare
        // fireFarFromTheAlarmsTimeOnlyRefreshesTheAlarms, where the scheduled operation's own
        // intent starts no service.
        return startService(AlarmStarter.class, new Intent().putExtra("AlarmId", alarm.id).putExtra("ExtraTime", System.currentTimeMillis()), alarm.id);
    }

    /** The alarm screen, opened by the notification's full-screen intent. */
    private AlarmActivity screen(AlarmBackgroundService service) {
        // The screen is built from the intent saved in the notification's full-screen
        // PendingIntent, so it gets exactly the extras the service put there.
        Intent fullScreen = shadowOf(shadowOf(service).getLastForegroundNotification().fullScreenIntent).getSavedIntent();
        AlarmActivity activity = Robolectric.buildActivity(AlarmActivity.class, fullScreen).setup().get();
        contexts.add(activity);
        return activity;
    }

    /** What the service does when the user taps one of its notification's actions. */
    private void tapAction(AlarmBackgroundService service, int title) {
        // Finds the action by its visible title, compared with the string resource, then sends the
        // action's intent straight to onStartCommand as start id 2 instead of firing the
        // PendingIntent.
        for (Notification.Action action : shadowOf(service).getLastForegroundNotification().actions) {
            if (action.title.toString().equals(app.getString(title))) {
                service.onStartCommand(shadowOf(action.actionIntent).getSavedIntent(), 0, 2);
                return;
            }
        }
        throw new AssertionError("no action " + app.getString(title));
    }

    private List<ShadowAlarmManager.ScheduledAlarm> scheduled(Class<?> receiver, int alarmId) {
        // The repeater is looked up with alarm id -1, since it belongs to no single alarm.
        return systemAlarms(receiver, alarmId, contexts.toArray(new Context[0]));
    }

    private static void swipe(View button) {
        long t = SystemClock.uptimeMillis();
        // A press at the button's centre, then a release 300 ms later at its right edge: a
        // horizontal drag of half the width, for example from x 100 to x 199 on a 200-pixel
        // button.
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, button.getWidth() / 2f, button.getHeight() / 2f, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, button.getWidth() - 1, button.getHeight() / 2f, 0));
    }

    private Notification posted(int id) {
        ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));
        // Null when nothing with that id is posted, which the tests use to check both absence and
        // removal.
        return notifications.getNotification(id);
    }

    @Test
    public void alarmRingsWithToneVibrationNotificationAndScreen() throws Exception {
        // A repeating alarm named Work at 6:45 on Mondays; most tests save the same one.
        Alarm alarm = saveAlarm(app, "Work", 6, 45, true, Calendar.MONDAY);
        AlarmBackgroundService service = ring(alarm);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Work", notification.extras.getString(Notification.EXTRA_TITLE));
        // A first ring offers three actions; the last ring of a series shows two, see
        // ringTimeoutSnoozesButTheLastRingOfASeriesEnds.
        assertEquals(3, notification.actions.length);
        MediaPlayer player = playing();
        assertEquals(DataSource.toDataSource(app, fallbackTone), shadowOf(player).getDataSource());
        assertTrue(vibrating());

        AlarmActivity activity = screen(service);
        assertNotNull(activity.findViewById(R.id.buttonwe1));
        // The alarm's name appears among the screen's texts, followed by a newline.
        assertTrue(com.cyrovik.wecker.TestHelper.texts(activity.getWindow().getDecorView()).contains("Work\n"));
    }

    @Test
    public void fireFarFromTheAlarmsTimeOnlyRefreshesTheAlarms() throws Exception {
        Alarm alarm = saveAlarm(app, "Work", 6, 45, true, Calendar.MONDAY);
        // Fires the system alarm's own operation, as AlarmManager would, instead of a broadcast
        // stamped with the current time.
        scheduled(AlarmStarter.class, alarm.id).get(0).operation.send();
        idle();
        assertNull(startedService(app, AlarmBackgroundService.class));
        assertNotNull(shadowOf(app.getSystemService(android.app.job.JobScheduler.class)).getPendingJob(58));
    }

    @Test
    public void snoozeFromTheScreenRingsTheSameAlarmAgainAndNamesIt() throws Exception {
        Alarm alarm = saveAlarm(app, "Work", 6, 45, true, Calendar.MONDAY);
        AlarmActivity activity = screen(ring(alarm));
        MediaPlayer player = playing();
        // buttonwe1 is the snooze button of the classic screen.
        activity.findViewById(R.id.buttonwe1).performClick();
        idle();

        assertFalse(player.isPlaying());
        assertFalse(vibrating());
        assertTrue(activity.isFinishing());
        assertEquals(1, snoozeCount(alarm));
        // The service is told to end with an intent whose action extra is "exit".
        assertEquals("exit", startedService(app, AlarmBackgroundService.class).getStringExtra("action"));
        Notification snooze = posted(587);
        assertTrue(snooze.extras.getString(Notification.EXTRA_TITLE).contains("Work"));
        ProgressService progress = Robolectric.buildService(ProgressService.class, startedService(app, ProgressService.class)).create().startCommand(0, 1).get();
        assertTrue(shadowOf(progress).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE).contains("Work"));

        ShadowAlarmManager.ScheduledAlarm snoozeAlarm = scheduled(AlarmSnoozeStarter.class, alarm.id).get(0);
        // The snooze is expected 180000 ms after the click: a trigger 178000 ms ahead gives
        // snoozeTime 2000, and the range 0 to 10000 allows up to 10 s spent since scheduling.
        long snoozeTime = 180000 - (snoozeAlarm.triggerAtTime - System.currentTimeMillis());
        assertTrue(snoozeTime >= 0 && snoozeTime < 10000);
        snoozeAlarm.operation.send();
        idle();
        Intent again = startedService(app, AlarmBackgroundService.class);
        assertEquals(alarm.id, again.getIntExtra("AlarmId", -1));
        AlarmBackgroundService service = Robolectric.buildService(AlarmBackgroundService.class, again).create().startCommand(0, 1).get();
        assertEquals("Work", shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
        // Ringing again neither raises nor resets the count.
        assertEquals(1, snoozeCount(alarm));
    }

    @Test
    public void snoozeNotificationTurnsTheSnoozingAlarmOffAndTellsTheWatch() throws Exception {
        Alarm alarm = saveAlarm(app, "Work", 6, 45, true, Calendar.MONDAY);
        AlarmBackgroundService service = ring(alarm);
        tapAction(service, R.string.snooze);
        idle();
        assertEquals(1, scheduled(AlarmSnoozeStarter.class, alarm.id).size());

        // Tapping the snooze notification opens NotificationActivity, which asks with a dialog;
        // its positive button ends the snooze.
        Intent tap = shadowOf(posted(587).contentIntent).getSavedIntent();
        NotificationActivity activity = Robolectric.buildActivity(NotificationActivity.class, tap).setup().get();
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        assertTrue(activity.isFinishing());
        // Ending the snooze cancels the pending snooze alarm, resets the count to 0 and removes
        // notification 587.
        assertTrue(scheduled(AlarmSnoozeStarter.class, alarm.id).isEmpty());
        assertEquals(0, snoozeCount(alarm));
        assertNull(posted(587));
        assertEquals("/mrk/sprechenderwecker/stopsnoozing/" + alarm.id, startedService(app, MessageSendService.class).getStringExtra("msg"));
    }

    @Test
    public void turnOffStopsTheAlarmAndTheNextRingOfARepeatingAlarmIsScheduled() throws Exception {
        Alarm alarm = saveAlarm(app, "Work", 6, 45, true, Calendar.MONDAY);
        AlarmBackgroundService service = ring(alarm);
        MediaPlayer player = playing();
        // Discards the next started-service intent, so the one read after turning off is the
        // command that action caused.
        startedService(app, AlarmBackgroundService.class);
        tapAction(service, R.string.turnOff);
        idle();

        assertFalse(player.isPlaying());
        assertFalse(vibrating());
        assertEquals(0, snoozeCount(alarm));
        assertTrue(scheduled(AlarmSnoozeStarter.class, alarm.id).isEmpty());
        Intent exit = startedService(app, AlarmBackgroundService.class);
        assertEquals("exit", exit.getStringExtra("action"));
        // Delivering that exit intent makes the service stop itself.
        service.onStartCommand(exit, 0, 3);
        assertTrue(shadowOf(service).isStoppedBySelf());

        // the system has used the ring; the repeater, 130 s later, has the next one scheduled
        for (Context c : contexts) {
            // Every system alarm for this alarm id is cancelled in every context, so whatever is
            // scheduled afterwards must have been scheduled anew.
            for (ShadowAlarmManager.ScheduledAlarm a : systemAlarms(alarm.id, c)) {
                a.operation.cancel();
            }
        }
        ShadowAlarmManager.ScheduledAlarm repeater = scheduled(AlarmRepeaterReceiver.class, -1).get(0);
        repeater.operation.send();
        idle();
        assertNotNull(shadowOf(app.getSystemService(android.app.job.JobScheduler.class)).getPendingJob(58));
        // Calls AlarmService.doWork directly rather than through the scheduler; afterwards exactly
        // one ring is scheduled and the repeating alarm stays on.
        AlarmService.doWork(app);
        assertEquals(1, scheduled(AlarmStarter.class, alarm.id).size());
        assertTrue(new com.cyrovik.wecker.alarm.AlarmManager(app).getAlarmById(alarm.id).active);
    }

    @Test
    public void oneTimeAlarmIsSwitchedOffWhenTurnedOff() throws Exception {
        Alarm alarm = saveAlarm(app, "Once", 6, 45, false, Calendar.MONDAY);
        app.getSharedPreferences("com.cyrovik.alarms", 0).edit().putLong("Alarm" + alarm.id + "LastAlarm", System.currentTimeMillis() - 1000).commit();
        AlarmActivity activity = screen(ring(alarm));
        // buttonwe2 turns the alarm off; for an alarm saved without repetition that switches it
        // inactive, as read back through the app's own AlarmManager class, not
        // android.app.AlarmManager.
        activity.findViewById(R.id.buttonwe2).performClick();
        assertFalse(new com.cyrovik.wecker.alarm.AlarmManager(app).getAlarmById(alarm.id).active);
    }

    @Test
    public void modernScreenSnoozesAndTurnsOffBySwipe() throws Exception {
        // With the modern theme the screen offers snooze and off views, which the test drives with
        // swipe().
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("theme", "modern").commit();
        Alarm alarm = saveAlarm(app, "Work", 6, 45, true, Calendar.MONDAY);
        AlarmActivity activity = screen(ring(alarm));
        swipe(activity.findViewById(R.id.snooze));
        assertEquals(1, snoozeCount(alarm));

        // A second ring opens a fresh screen; turning it off brings the count from 1 back to 0.
        activity = screen(ring(alarm));
        MediaPlayer player = playing();
        swipe(activity.findViewById(R.id.off));
        assertFalse(player.isPlaying());
        assertEquals(0, snoozeCount(alarm));
    }

    @Test
    public void ringTimeoutSnoozesButTheLastRingOfASeriesEnds() throws Exception {
        // rings one second; without waiting for the spoken text to end (MindestWecken)
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("Klingeldauer", 1).putBoolean("MindestWecken", false).commit();
        Alarm alarm = saveAlarm(app, "Work", 6, 45, true, Calendar.MONDAY);
        com.cyrovik.wecker.preferences.PreferenceManager prefs = new com.cyrovik.wecker.preferences.PreferenceManager(app);
        // Wiederholen 1 for this alarm: one timeout snoozes, and the snoozed ring is the last of
        // the series.
        prefs.setInt("Wiederholen", 1, alarm.id, -1);
        prefs.commit();

        ring(alarm);
        // the count is stored just before the next ring is scheduled: wait for both
        for (int i = 0; i < 60 && (snoozeCount(alarm) != 1 || scheduled(AlarmSnoozeStarter.class, alarm.id).isEmpty()); i++) {
            Thread.sleep(50);
        }
        // The wait above gives up after 60 rounds of 50 ms (about 3 s); these asserts then show
        // which of the two never happened.
        assertEquals(1, snoozeCount(alarm));
        assertEquals(1, scheduled(AlarmSnoozeStarter.class, alarm.id).size());

        // The snoozed ring, started by AlarmSnoozeStarter's broadcast, has two actions instead of
        // three, and its screen disables the snooze button.
        AlarmBackgroundService service = startService(AlarmSnoozeStarter.class, new Intent().putExtra("AlarmId", alarm.id), alarm.id);
        assertEquals(2, shadowOf(service).getLastForegroundNotification().actions.length);
        AlarmActivity activity = screen(service);
        assertFalse(activity.findViewById(R.id.buttonwe1).isEnabled());
        // When the last ring times out, the count returns to 0 and the repeater is scheduled
        // instead of another snooze, polled like the first timeout.
        for (int i = 0; i < 60 && (snoozeCount(alarm) != 0 || scheduled(AlarmRepeaterReceiver.class, -1).isEmpty()); i++) {
            Thread.sleep(50);
        }
        assertEquals(0, snoozeCount(alarm));
        assertEquals(1, scheduled(AlarmRepeaterReceiver.class, -1).size());
    }

    @Test
    public void silentAlarmWithNothingToSayStillSnoozesWhenItsRingTimeIsUp() throws Exception {
        // rings one second and waits for the spoken text to end (MindestWecken); no tone (mode 4)
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("Klingeldauer", 1).commit();
        Alarm alarm = saveAlarm(app, "Work", 6, 45, true, Calendar.MONDAY);
        com.cyrovik.wecker.preferences.PreferenceManager prefs = new com.cyrovik.wecker.preferences.PreferenceManager(app);
        prefs.setInt("PlayMode", 4, alarm.id, -1);
        prefs.setInt("AnsageArt", 2, alarm.id, 0);
        prefs.setString("Ansage", "%pause1%", alarm.id, 0);
        prefs.commit();
        // The count is read as soon as TestHelper.spokenText returns, without polling.
        com.cyrovik.wecker.TestHelper.spokenText(app, alarm.id);
        assertEquals(1, snoozeCount(alarm));
    }

    /** The host's media store: a playlist whose songs were all removed. */
    public static class EmptyPlaylist extends com.cyrovik.wecker.dataprovider.SpokenTextTest.Calendars {
        /**
         * Answers every query, whatever the uri or selection, with an empty cursor over the
         * requested columns, so the playlist yields no songs.
         */
        @Override
        public android.database.Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            return new android.database.MatrixCursor(projection);
        }
    }

    @Test
    public void randomPlaylistWithoutSongsPlaysTheAlarmTone() throws Exception {
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        Alarm alarm = saveAlarm(app, "Work", 6, 45, true, Calendar.MONDAY);
        com.cyrovik.wecker.preferences.PreferenceManager prefs = new com.cyrovik.wecker.preferences.PreferenceManager(app);
        prefs.setInt("PlayMode", 1, alarm.id, -1);
        prefs.setInt("playlistPlayMode", 2, alarm.id, -1);
        prefs.setInt("PlaylistId", 5, alarm.id, -1);
        prefs.commit();
        Robolectric.setupContentProvider(EmptyPlaylist.class, "media");
        ring(alarm);
        assertEquals(DataSource.toDataSource(app, fallbackTone), shadowOf(playing()).getDataSource());
    }

    @Test
    public void alarmsActiveNotificationFollowsTheSettingAndOpensTheList() throws Exception {
        saveAlarm(app, "Work", 6, 45, true, Calendar.MONDAY);
        // Without ShowNotification, saving an alarm posts no notification 777; after the setting
        // is on, saving another one posts it.
        assertNull(posted(777));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("ShowNotification", true).commit();
        saveAlarm(app, "Gym", 18, 0, true, Calendar.FRIDAY);
        Notification active = posted(777);
        assertNotNull(active);
        assertEquals(MainActivity.class.getName(), shadowOf(active.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void adBannerFollowsConsentAndPremium() throws Exception {
        Alarm alarm = saveAlarm(app, "Work", 6, 45, true, Calendar.MONDAY);
        // consentStatus is static; NON_PERSONALIZED must appear as npa "1" in the request's AdMob
        // extras.
        MyApplication.consentStatus = ConsentStatus.NON_PERSONALIZED;
        // The banner is expected as the first child of the top layout in the content view.
        LinearLayout layout = (LinearLayout) ((android.view.ViewGroup) screen(ring(alarm)).findViewById(android.R.id.content)).getChildAt(0);
        AdView ad = (AdView) layout.getChildAt(0);
        assertEquals(0, ad.getChildCount());
        assertEquals("1", ad.getLastAdRequest().getNetworkExtrasBundle(AdMobAdapter.class).getString("npa"));

        // birne is static, so finally resets it even when the assert fails, keeping the banner for
        // later tests.
        MyApplication.birne = true;
        try {
            layout = (LinearLayout) ((android.view.ViewGroup) screen(ring(alarm)).findViewById(android.R.id.content)).getChildAt(0);
            assertFalse(layout.getChildAt(0) instanceof AdView);
        } finally {
            MyApplication.birne = false;
        }
    }
}
