/*
 * Runs the whole spoken-text path for an alarm against local data. A StubServer serving
 * src/test/resources/server answers the forecast, Tasks and feed requests, and two ContentProvider
 * subclasses registered under the calendar and contacts authorities answer those queries. The
 * @Before method points the app at the server through system properties and writes the settings
 * each provider reads; @After stops the server and clears those properties. Each test saves an
 * alarm, reads what would be spoken through TestHelper.spokenText, and checks for phrases from the
 * served data.
 */
package com.cyrovik.wecker.dataprovider;

import static com.cyrovik.wecker.TestHelper.saveAlarm;
import static com.cyrovik.wecker.TestHelper.spokenText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;

import com.cyrovik.wecker.MyApplication;
import com.cyrovik.wecker.TestHelper;
import com.cyrovik.wecker.alarm.Alarm;
import com.cyrovik.wecker.dataprovider.provider.InternalDataProvider;
import com.cyrovik.wecker.dataprovider.provider.RSSProvider;
import com.cyrovik.wecker.dataprovider.provider.TasksAPIProvider;
import com.cyrovik.wecker.dataprovider.provider.WeatherProvider;
import com.cyrovik.wecker.job.ProviderJob;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.util.Calendar;
import java.util.Locale;

import server.StubServer;

/**
 * The spoken wake-up text with the data of every provider: the forecast and Tasks stand-ins and a
 * feed file on localhost, calendar and contacts as the host's content providers.
 */
@RunWith(RobolectricTestRunner.class)
public class SpokenTextTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;

    /** The host's calendar: one event a little later today. */
    public static class Calendars extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"event_id", "begin", "end", "title", "allDay"});
            // The event begins one minute after the query and lasts 3600000 ms, one hour, so it
            // lies later today.
            long begin = System.currentTimeMillis() + 60000;
            // allDay 0 makes this a timed event, and the test expects "Dentist at" followed by a
            // time.
            cursor.addRow(new Object[]{1, begin, begin + 3600000, "Dentist", 0});
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** The host's contacts: the owner's profile and two contacts whose birthday is today. */
    public static class Contacts extends Calendars {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The cursor takes the caller's projection, and the values below are placed by
            // position, so they fit only the column order the app's queries use.
            MatrixCursor cursor = new MatrixCursor(projection);
            if (uri.getPath().startsWith("/profile")) {
                cursor.addRow(new Object[]{"Max"});
            } else {
                Calendar today = Calendar.getInstance();
                // One value has no year ("--MM-DD") and the other has one, and both match today's
                // month and day; on 4 March they read "--03-04" and "1985-03-04". 3 is the
                // birthday event type in ContactsContract.
                cursor.addRow(new Object[]{"Anna", String.format(Locale.ROOT, "--%02d-%02d", today.get(Calendar.MONTH) + 1, today.get(Calendar.DAY_OF_MONTH)), 3, null});
                cursor.addRow(new Object[]{"Dieter", String.format(Locale.ROOT, "1985-%02d-%02d", today.get(Calendar.MONTH) + 1, today.get(Calendar.DAY_OF_MONTH)), 3, null});
            }
            return cursor;
        }
    }

    @Before
    public void providersAndServers() throws Exception {
        // Port 0 lets the system pick a free port, which getAddress reads back.
        server = StubServer.start(0, new File("src/test/resources/server"));
        String local = "http://localhost:" + server.getAddress().getPort() + "/";
        // The app takes its forecast and Tasks base addresses from these properties, so every
        // request reaches the local server.
        System.setProperty("wecker.forecastUrl", local + "forecast/KEY/");
        System.setProperty("wecker.tasksUrl", local);
        // Registering under these authorities sends the app's calendar and contacts queries to the
        // classes above, and the granted permissions let those queries through.
        Robolectric.setupContentProvider(Calendars.class, "com.android.calendar");
        Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.READ_CONTACTS);
        // English and German are made available to the text-to-speech shadow for the language
        // checks.
        ShadowTextToSpeech.addLanguageAvailability(Locale.ENGLISH);
        ShadowTextToSpeech.addLanguageAvailability(Locale.GERMAN);

        // what the settings pages store: position, feed address and item count, Google account
        InternalDataProvider weather = (InternalDataProvider) ProviderManager.getProviderByName(WeatherProvider.class.getCanonicalName(), app);
        weather.putFloat("PositionLat", 52.52f);
        weather.putFloat("PositionLon", 13.4f);
        InternalDataProvider feed = (InternalDataProvider) ProviderManager.getProviderByName(RSSProvider.class.getCanonicalName(), app);
        feed.putString("RssAdresse", local + "feed.xml");
        // Two feed items: the first test expects the first two headlines and not the third.
        feed.putInt("RssBeitraege", 2);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("googleAccountName", "max@example.com").commit();
    }

    @After
    public void stopServer() {
        // stop(0) stops the server without waiting for open exchanges.
        server.stop(0);
        System.clearProperty("wecker.forecastUrl");
        System.clearProperty("wecker.tasksUrl");
    }

    /**
     * Every part must appear, and the failure message names the missing part and the whole text.
     */
    private static void assertSays(String spoken, String... parts) {
        for (String part : parts) {
            assertTrue("\"" + part + "\" not in: " + spoken, spoken.contains(part));
        }
    }

    @Test
    public void ringingAlarmSpeaksGreetingTimeAndEveryProvidersData() throws Exception {
        Alarm alarm = saveAlarm(app, "Work", 6, 45, true, Calendar.MONDAY);
        String spoken = spokenText(app, alarm.id);
        assertSays(spoken, "Max", "Your alarm: Work", "Light rain, 12 degrees", "7 to 15 degrees",
                "Bridge reopens", "Market on Saturday", "Dentist at", "Buy milk", "Call Ben", "Anna", "Dieter");
        // "Library hours" is the third feed item, beyond the count of two, and "Old chore" must
        // not be spoken either.
        assertFalse(spoken, spoken.contains("Library hours") || spoken.contains("Old chore"));
    }

    @Test
    public void prefetchJobCachesTheDataTheRingThenUsesWithoutNetwork() throws Exception {
        Alarm alarm = saveAlarm(app, "Work", 6, 45, true, Calendar.MONDAY);
        JobInfo prefetch = null;
        // Looks for the pending ProviderJob among all scheduled jobs, and the last match wins.
        for (JobInfo job : app.getSystemService(JobScheduler.class).getAllPendingJobs()) {
            if (job.getService().getClassName().equals(ProviderJob.class.getName())) {
                prefetch = job;
            }
        }
        assertNotNull(prefetch);
        long ring = alarm.getNextAlarm().getTimeInMillis();
        // The job must run at least four minutes before the ring, with 5000 ms allowed for time
        // passed since scheduling. Example: a ring 60 minutes away allows at most 56 minutes plus
        // 5 seconds.
        assertTrue(prefetch.getMaxExecutionDelayMillis() <= ring - System.currentTimeMillis() - 4 * 60000 + 5000);

        // the system runs the job when its time comes
        ProviderJob job = Robolectric.buildService(ProviderJob.class).create().get();
        job.onStartJob(TestHelper.jobParameters(prefetch));
        // Waits up to 200 × 25 ms = 5 s for the job's background work to finish.
        for (int i = 0; i < 200 && !shadowOf(job).getIsJobFinished(); i++) {
            Thread.sleep(25);
        }
        assertTrue(shadowOf(job).getIsJobFinished());
        assertNotNull(PreferenceManager.getDefaultSharedPreferences(app).getString("PROVIDERweatherFull_weatherFile", null));

        // With the server stopped, the phrases checked next can only come from what the job
        // cached.
        server.stop(0);
        assertSays(spokenText(app, alarm.id), "Light rain", "Bridge reopens", "Buy milk");
    }

    @Test
    public void ownTextReplacesItsModifiersAndDropsUnknownOnes() throws Exception {
        Alarm alarm = saveAlarm(app, "Work", 6, 45, true, Calendar.MONDAY);
        com.cyrovik.wecker.preferences.PreferenceManager prefs = new com.cyrovik.wecker.preferences.PreferenceManager(app);
        // AnsageArt 2 makes the alarm speak the stored Ansage text with its modifiers filled in.
        prefs.setInt("AnsageArt", 2, alarm.id, 0);
        // %nothing% is unknown and is dropped, so ", %nothing%done." becomes ",  done." with two
        // spaces, and %pause1% leaves no text.
        prefs.setString("Ansage", "Up, %name%! %weatherTempNow% degrees, %nothing%done. %pause1% %alarmname% now. %weatherDescrNow%", alarm.id, 0);
        prefs.commit();
        // the forecast is asked for in the own speech language
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("TextToSpeechLanguage", "es").commit();
        String spoken = spokenText(app, alarm.id);
        assertSays(spoken, "Up, Max! 12 degrees,  done.", " Work now.", "Lluvia ligera");
        // No percent sign may survive, so every modifier, known or not, must be replaced or
        // removed.
        assertFalse(spoken, spoken.contains("%"));
    }

    @Test
    public void tasksDueSoonAreAskedForWithTheZonesOffset() throws Exception {
        // the Home list has no task due then, and its answer holds no items
        InternalDataProvider tasks = (InternalDataProvider) ProviderManager.getProviderByName(TasksAPIProvider.class.getCanonicalName(), app);
        tasks.putBoolean("listOnlyTodayDue", true);
        tasks.putInt("dueTime", 10000);
        Alarm alarm = saveAlarm(app, "Work", 6, 45, true, Calendar.MONDAY);
        java.util.TimeZone zone = java.util.TimeZone.getDefault();
        // Newfoundland's offset from UTC includes half an hour, and the old zone is restored in
        // finally so later tests keep the default.
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("America/St_Johns"));
        try {
            String spoken = spokenText(app, alarm.id);
            assertSays(spoken, "Renew passport");
            assertFalse(spoken, spoken.contains("Buy milk"));
        } finally {
            java.util.TimeZone.setDefault(zone);
        }
    }

    @Test
    public void staleWeatherIsLoadedAgainInTheNewLanguage() throws Exception {
        Alarm alarm = saveAlarm(app, "Work", 6, 45, true, Calendar.MONDAY);
        assertSays(spokenText(app, alarm.id), "Light rain");
        // Both the stored language and MyApplication.language change, and finally sets the field
        // back to "en".
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("SPRACHE", "de").commit();
        MyApplication.language = "de";
        try {
            // The German phrase can only appear if the weather is loaded again instead of reusing
            // the English data cached by the first call.
            assertSays(spokenText(app, alarm.id), "Leichter Regen");
        } finally {
            MyApplication.language = "en";
        }
    }

    @Test
    public void feedReadsTheItemsSetButNoMoreThanItHas() throws Exception {
        InternalDataProvider feed = (InternalDataProvider) ProviderManager.getProviderByName(RSSProvider.class.getCanonicalName(), app);
        // Ten items are asked for, but the feed holds three, so exactly three titles are expected.
        feed.putInt("RssBeitraege", 10);
        // The provider is built directly for "en" and loaded with doPreDataLoad, and isReady is
        // polled for up to 5 s before its text is read.
        RSSProvider provider = new RSSProvider(new com.cyrovik.wecker.dataprovider.provider.ProviderData(app, "en"), null);
        provider.doPreDataLoad();
        for (int i = 0; i < 200 && !provider.isReady(); i++) {
            Thread.sleep(25);
        }
        assertSays(provider.getTalkText(), "Bridge reopens", "Market on Saturday", "Library hours");
        assertEquals(3, provider.getNewsTitles().size());
    }
}
