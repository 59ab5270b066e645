/*
 * Robolectric tests that open each SettingsActivity page as a fragment and check what its
 * preferences do: stored values, dialogs, started activities, notifications, the text spoken for
 * an alarm, and data pushed to the watch. Before each test a StubServer serves
 * src/test/resources/server, and the system properties wecker.forecastUrl and wecker.tasksUrl
 * point at it; the After method stops the server and clears the properties. open starts the
 * activity with EXTRA_SHOW_FRAGMENT and returns the fragment of the requested class. accepts and
 * change imitate a user's choice by asking the change listener before storing the value. Steps
 * that wait on the stub server poll with sleep and idle.
 */
package com.cyrovik.wecker.activity;

import static com.cyrovik.wecker.TestHelper.click;
import static com.cyrovik.wecker.TestHelper.idle;
import static com.cyrovik.wecker.TestHelper.saveAlarm;
import static com.cyrovik.wecker.TestHelper.spokenText;
import static com.cyrovik.wecker.TestHelper.startedService;
import static com.cyrovik.wecker.TestHelper.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Fragment;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.TwoStatePreference;
import android.widget.ListView;

import com.cyrovik.wecker.MyApplication;
import com.cyrovik.wecker.PersonalBackupHelper;
import com.cyrovik.wecker.R;
import com.cyrovik.wecker.alarm.Alarm;
import com.cyrovik.wecker.alarm.AlarmManager;
import com.cyrovik.wecker.dataprovider.ProviderManager;
import com.cyrovik.wecker.dataprovider.SpokenTextTest;
import com.cyrovik.wecker.dataprovider.provider.WeatherProvider;
import com.cyrovik.wecker.fragments.settings.GeneralFragment;
import com.cyrovik.wecker.fragments.settings.RSSFragment;
import com.cyrovik.wecker.fragments.settings.StyleFragment;
import com.cyrovik.wecker.fragments.settings.TasksAPIFragment;
import com.cyrovik.wecker.fragments.settings.WearFragment;
import com.cyrovik.wecker.fragments.settings.WeatherFragment;
import com.cyrovik.wecker.preferences.NumberPreference;
import com.cyrovik.wecker.service.SettingsSync;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.PutDataRequest;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import server.StubServer;

/**
 * The settings pages, each opened as SettingsActivity opens it from its headers.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The default shared preferences, where the pages store their values and the tests read them
     * back.
     */
    private final SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(app);
    private HttpServer server;

    @Before
    public void servers() throws Exception {
        // Port 0 leaves the port choice to the system, and the real port is read back from
        // getAddress for the URLs.
        server = StubServer.start(0, new File("src/test/resources/server"));
        System.setProperty("wecker.forecastUrl", "http://localhost:" + server.getAddress().getPort() + "/forecast/KEY/");
        System.setProperty("wecker.tasksUrl", "http://localhost:" + server.getAddress().getPort() + "/");
        prefs.edit().putBoolean("showSetup", false).commit();
    }

    @After
    public void stopServers() {
        server.stop(0);
        // The properties are cleared so no later test picks up URLs to a server that has stopped.
        System.clearProperty("wecker.forecastUrl");
        System.clearProperty("wecker.tasksUrl");
    }

    private <T extends Fragment> T open(Intent intent, Class<T> page) {
        // idle() runs the pending fragment transaction before the fragment manager is searched; if
        // no fragment of the class is shown, the test fails.
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        idle();
        for (Fragment fragment : activity.getFragmentManager().getFragments()) {
            if (page.isInstance(fragment)) {
                return page.cast(fragment);
            }
        }
        throw new AssertionError(page + " not shown");
    }

    private <T extends Fragment> T open(Class<T> page) {
        // EXTRA_SHOW_FRAGMENT names the page class, the same way a header click does.
        return open(new Intent().putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, page.getName()), page);
    }

    /** What a preference does with a value the user picked: asks its change listener. */
    private static boolean accepts(android.preference.Preference preference, Object value) {
        // A preference with no listener accepts any value; otherwise the listener's result
        // decides, and any side effects it has happen here.
        return preference.getOnPreferenceChangeListener() == null || preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value);
    }

    private static void change(ListPreference preference, String value) {
        // The value is stored only if it is accepted; if the listener throws, setValue is never
        // reached.
        if (accepts(preference, value)) {
            preference.setValue(value);
        }
    }

    @Test
    public void generalPageTakesTheOwnersNameSwitchesAtOnceAndRestartsInTheChosenLanguage() throws Exception {
        // The stub contacts provider from SpokenTextTest supplies the owner's contact that the
        // page reads.
        Robolectric.setupContentProvider(SpokenTextTest.Contacts.class, "com.android.contacts");
        GeneralFragment page = open(GeneralFragment.class);
        // The page opens with a dialog, and its positive button requests the contacts permission,
        // which Robolectric records with request code 832.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(832, shadowOf(page.getActivity()).getNextStartedActivityForResult().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        // The permission is granted and the result is delivered by hand, after which the page
        // fills UserName from contacts.
        page.onRequestPermissionsResult(832, new String[]{Manifest.permission.READ_CONTACTS}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("Max", ((EditTextPreference) page.findPreference("UserName")).getText());

        saveAlarm(app, "Work", 6, 45, true, Calendar.MONDAY);
        TwoStatePreference notification = (TwoStatePreference) page.findPreference("ShowNotification");
        notification.setChecked(true);
        // With an alarm saved, ticking ShowNotification and calling its click listener posts
        // notification 777.
        notification.getOnPreferenceClickListener().onPreferenceClick(notification);
        assertNotNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(777));

        // the process ends (System.exit) and the app starts again in the new language
        SecurityManager host = System.getSecurityManager();
        // This manager allows every permission check but turns exit into an exception that carries
        // the status, so the language change can call exit without ending the test JVM.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            change((ListPreference) page.findPreference("SPRACHE"), "de");
            fail("no restart");
        } catch (SecurityException exit) {
            assertEquals("exit 0", exit.getMessage());
        } finally {
            // The previous manager is put back even when the assertion fails.
            System.setSecurityManager(host);
        }
        // "de" is stored even though the exception skipped change's setValue, so the listener
        // itself saved it before exiting.
        assertEquals("de", prefs.getString("SPRACHE", null));
        ((MyApplication) app).onCreate();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        String shown = texts(main.getWindow().getDecorView());
        String morning = main.getString(R.string.morgens);
        // The morgens string the new activity shows must differ from the one the test's context
        // resolves, which shows the new language took effect.
        assertTrue(shown, shown.contains(morning + "\n") && !morning.equals(app.getString(R.string.morgens)));
    }

    @Test
    public void backupIsRestoredButAFailedOneOrOneFromANewerVersionIsRefused() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Alarm alarm = saveAlarm(app, "Work", 6, 45, true, Calendar.MONDAY);
        prefs.edit().putString("UserName", "Max").commit();
        GeneralFragment page = open(GeneralFragment.class);
        // The backup button writes to PersonalBackupHelper.getBackupFile, and its toast reports
        // the file's path.
        click(page.getView(), app.getString(R.string.backup), 0);
        File backup = PersonalBackupHelper.getBackupFile();
        assertEquals(app.getString(R.string.backupDone, backup.getAbsolutePath()), ShadowToast.getTextOfLatestToast());

        // The alarm is deleted and the name changed after the backup, so the restore has to bring
        // back both.
        alarm.delete();
        prefs.edit().putString("UserName", "Moritz").commit();
        click(page.getView(), app.getString(R.string.restore), 0);
        assertEquals(app.getString(R.string.restoreDone), ShadowToast.getTextOfLatestToast());
        assertEquals("Work", new AlarmManager(app).getAlarmById(alarm.id).name);
        assertEquals("Max", prefs.getString("UserName", null));

        Cipher des = Cipher.getInstance("DES");
        // The backup file is replaced by hand with DES-encrypted XML to test what restore refuses.
        des.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec("BACKUP_KEY_PLACEHOLDER".getBytes("UTF-8"))));
        Files.write(backup.toPath(), des.doFinal("<prefs versioncode=\"159\" versionname=\"9.0\"></prefs>".getBytes("UTF-8")));
        click(page.getView(), app.getString(R.string.restore), 0);
        // A backup with versioncode 159 gets restoreWrongVersion and leaves the existing alarm
        // alone.
        assertEquals(app.getString(R.string.restoreWrongVersion), ShadowToast.getTextOfLatestToast());
        assertEquals("Work", new AlarmManager(app).getAlarmById(alarm.id).name);

        // Here the version passes, but an integer setting holds "x", and restore reports
        // restoreFailed.
        Files.write(backup.toPath(), des.doFinal("<prefs versioncode=\"158\"><pref filename=\"com.cyrovik.alarms\"><setting key=\"Anzahl\" type=\"integer\">x</setting></pref></prefs>".getBytes("UTF-8")));
        click(page.getView(), app.getString(R.string.restore), 0);
        assertEquals(app.getString(R.string.restoreFailed), ShadowToast.getTextOfLatestToast());

        // Swapping the file for a directory of the same name makes the next backup fail.
        assertTrue(backup.delete() && backup.mkdir());
        click(page.getView(), app.getString(R.string.backup), 0);
        assertEquals(app.getString(R.string.backupFailed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void stylePageChoosesTheThemeAndTheOwnBackgroundOfTheRingingScreen() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Alarm alarm = saveAlarm(app, "Work", 6, 45, true, Calendar.MONDAY);
        Intent ring = new Intent(app, AlarmActivity.class).putExtra("AlarmId", alarm.id);
        StyleFragment page = open(StyleFragment.class);
        // With the modern theme, the ringing screen built from the AlarmId intent contains
        // tab_host.
        change((ListPreference) page.findPreference("theme"), "modern");
        assertNotNull(Robolectric.buildActivity(AlarmActivity.class, ring).setup().get().findViewById(R.id.tab_host));

        change((ListPreference) page.findPreference("theme"), "classic");
        change((ListPreference) page.findPreference("backgroundType"), "own");
        // The own background type starts an image chooser; the result is a temporary copy of
        // blau.png, and its path is stored as HintergrundBild.
        Intent chooser = shadowOf(page.getActivity()).getNextStartedActivityForResult().intent;
        File image = File.createTempFile("own", ".png");
        Files.copy(new File("src/main/res/drawable/blau.png").toPath(), image.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        shadowOf(page.getActivity()).receiveResult(chooser, android.app.Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        assertEquals(image.getAbsolutePath(), prefs.getString("HintergrundBild", null));

        AlarmActivity screen = Robolectric.buildActivity(AlarmActivity.class, ring).setup().get();
        idle();
        // The content view's first child must carry a bitmap created from that stored path.
        BitmapDrawable background = (BitmapDrawable) ((android.view.ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0).getBackground();
        assertEquals(image.getAbsolutePath(), shadowOf(background.getBitmap()).getCreatedFromPath());
    }

    /** The host's geocoder: the place at a position. */
    @Implements(Geocoder.class)
    public static class HostGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address place = new Address(Locale.GERMANY);
            place.setLocality("Berlin");
            place.setCountryName("Germany");
            place.setLatitude(latitude);
            place.setLongitude(longitude);
            return Collections.singletonList(place);
        }
    }

    @Test
    @Config(shadows = HostGeocoder.class)
    public void weatherPageFindsThePositionTheForecastIsAskedForAndSetsTheUnit() throws Exception {
        // The network location feature and provider are enabled with a last known fix of 52.52,
        // 13.4, which the search uses.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_NETWORK, true);
        WeatherFragment page = open(WeatherFragment.class);
        // The weather unit is set to "f" before anything is downloaded.
        change((ListPreference) page.findPreference("PROVIDERweatherFull_weatherUnit"), "f");
        LocationManager locations = page.getActivity().getSystemService(LocationManager.class);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(52.52);
        here.setLongitude(13.4);
        shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);

        page.findPreference("location").getOnPreferenceClickListener().onPreferenceClick(page.findPreference("location"));
        AlertDialog search = ShadowAlertDialog.getLatestAlertDialog();
        // button10 in the search dialog requests the fine location permission with code 856; the
        // grant is delivered by hand as on the general page.
        search.findViewById(R.id.button10).performClick();
        assertEquals(856, shadowOf(page.getActivity()).getNextStartedActivityForResult().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        page.onRequestPermissionsResult(856, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        ListView found = search.findViewById(R.id.listView);
        // The search finishes asynchronously, so this waits up to 100 rounds of 20 ms for the
        // list's adapter before clicking the first place.
        for (int i = 0; i < 100 && found.getAdapter() == null; i++) {
            Thread.sleep(20);
            idle();
        }
        shadowOf(found).performItemClick(0);
        // Picking the place stores its latitude and shows Berlin in the summary.
        assertEquals(52.52f, prefs.getFloat("PROVIDERweatherFull_PositionLat", 0), 0.001f);
        assertTrue(page.findPreference("location").getSummary().toString().contains("Berlin"));

        Alarm alarm = saveAlarm(app, "Work", 6, 45, true, Calendar.MONDAY);
        // The spoken text includes the stub server's forecast, and the stored forecast file
        // records the position that was asked for.
        String spoken = spokenText(app, alarm.id);
        assertTrue(spoken, spoken.contains("Light rain, 54 degrees"));
        assertTrue(prefs.getString("PROVIDERweatherFull_weatherFile", "").contains("\"latitude\":52.52"));

        // deleted: the place is gone, the wizard asks for one again, and the next ring neither
        // downloads a forecast (Zeit marks one) nor speaks the old place's
        page.findPreference("deletePos").getOnPreferenceClickListener().onPreferenceClick(page.findPreference("deletePos"));
        assertFalse(prefs.contains("PROVIDERweatherFull_PositionLat"));
        assertFalse(((WeatherProvider) ProviderManager.getProviderByName(WeatherProvider.class.getCanonicalName(), app)).hasPosition());
        long downloaded = prefs.getLong("PROVIDERweatherFull_Zeit", 0);
        spoken = spokenText(app, alarm.id);
        assertFalse(spoken, spoken.contains("Light rain"));
        // The next ring leaves Zeit unchanged and speaks no forecast.
        assertEquals(downloaded, prefs.getLong("PROVIDERweatherFull_Zeit", 0));
    }

    @Test
    public void feedPageSetsTheAddressAndTheNumberOfItemsRead() throws Exception {
        RSSFragment page = open(RSSFragment.class);
        EditTextPreference address = (EditTextPreference) page.findPreference("PROVIDERrss_RssAdresse");
        // The feed address points at the stub server's feed.xml and goes through the listener like
        // a user entry.
        String feed = "http://localhost:" + server.getAddress().getPort() + "/feed.xml";
        if (accepts(address, feed)) {
            address.setText(feed);
        }
        NumberPreference count = (NumberPreference) page.findPreference("PROVIDERrss_RssBeitraege");
        // The item count defaults to 4 and is lowered to 1.
        assertEquals(4, count.getValue());
        if (accepts(count, 1)) {
            count.setValue(1);
        }
        assertEquals(feed, address.getSummary());

        Alarm alarm = saveAlarm(app, "Work", 6, 45, true, Calendar.MONDAY);
        String spoken = spokenText(app, alarm.id);
        // With one item read, the first headline is spoken and the later one is left out.
        assertTrue(spoken, spoken.contains("Bridge reopens") && !spoken.contains("Market on Saturday"));

        // an address that is no feed leaves the feed out, nothing breaks
        address.setText("http://localhost:" + server.getAddress().getPort() + "/tasks.tsv");
        spoken = spokenText(app, alarm.id);
        // The fixed snooze sentence is still spoken.
        assertTrue(spoken, spoken.contains("You can snooze") && !spoken.contains("headlines"));
    }

    @Test
    public void tasksPageSignsInAndTheChosenListIsRead() throws Exception {
        TasksAPIFragment page = open(TasksAPIFragment.class);
        page.getView().findViewById(R.id.button19).performClick();
        // button19 starts the account chooser; the picked name is stored as googleAccountName.
        Intent chooser = shadowOf(page.getActivity()).getNextStartedActivityForResult().intent;
        shadowOf(page.getActivity()).receiveResult(chooser, android.app.Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "max@example.com"));
        assertEquals("max@example.com", prefs.getString("googleAccountName", null));

        page.getView().findViewById(R.id.radioButton6).performClick();
        // button21 loads the task lists, so this polls up to 200 rounds of 25 ms for a dialog
        // whose list has an adapter.
        page.getView().findViewById(R.id.button21).performClick();
        AlertDialog lists = null;
        for (int i = 0; i < 200 && lists == null; i++) {
            Thread.sleep(25);
            idle();
            AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
            lists = latest != null && latest.getListView() != null && latest.getListView().getAdapter() != null ? latest : null;
        }
        CharSequence[] names = shadowOf(lists).getItems();
        // Only the entry named Work is ticked, and after confirming, its id L1 is the whole stored
        // set.
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals("Work")) {
                shadowOf(lists).clickOnItem(i);
            }
        }
        lists.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Collections.singleton("L1"), prefs.getStringSet("PROVIDERgoogleTasks_selectedListIds", null));

        Alarm alarm = saveAlarm(app, "Work", 6, 45, true, Calendar.MONDAY);
        String spoken = spokenText(app, alarm.id);
        // Only tasks from the chosen list are spoken.
        assertTrue(spoken, spoken.contains("Buy milk") && !spoken.contains("Call Ben"));
    }

    @Test
    public void watchPagePushesItsSettingToTheWatch() throws Exception {
        // PUT_REQUESTS is static, so it is cleared to keep requests from earlier tests from
        // matching.
        DataApi.PUT_REQUESTS.clear();
        WearFragment page = open(WearFragment.class);
        TwoStatePreference vibrate = (TwoStatePreference) page.findPreference("WearVibrator");
        if (accepts(vibrate, true)) {
            vibrate.setChecked(true);
        }
        // The SettingsSync service is started with the intent from startedService, and its put
        // requests are polled for up to 200 rounds of 25 ms.
        Robolectric.buildService(SettingsSync.class, startedService(app, SettingsSync.class)).create().startCommand(0, 1);
        PutDataRequest pushed = null;
        for (int i = 0; i < 200 && pushed == null; i++) {
            Thread.sleep(25);
            idle();
            synchronized (DataApi.PUT_REQUESTS) {
                for (PutDataRequest request : DataApi.PUT_REQUESTS) {
                    // The last request that carries WearVibrator is kept, and it must hold true.
                    if (request.getDataMap().containsKey("WearVibrator")) {
                        pushed = request;
                    }
                }
            }
        }
        assertNotNull(pushed);
        assertTrue(pushed.getDataMap().getBoolean("WearVibrator", false));
    }

    @Test
    public void providersSettingsLinkOpensItsPage() {
        // The provider extra alone selects the page: rss opens RSSFragment and weatherFull opens
        // WeatherFragment.
        assertNotNull(open(new Intent().putExtra("provider", "rss"), RSSFragment.class));
        assertNotNull(open(new Intent().putExtra("provider", "weatherFull"), WeatherFragment.class));
    }
}
