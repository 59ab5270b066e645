/*
 * Robolectric tests that drive MainActivity through its alarm list, editor, long-click and options
 * menus, and dialogs, then check the stored alarms, the per-alarm preferences, the system alarms
 * Robolectric records, and the toasts. Before every test, setupDone turns the setup screen off,
 * grants the app's permissions and presets ad consent, so a launch lands straight on the list.
 * start builds the activity through resume and then drains posted work. launch uses the package's
 * launcher intent, and calling it again after changing storage stands in for a restart. Alarms are
 * saved before launch because the list is read when the activity is created.
 */
package com.cyrovik.wecker.activity;

import static com.cyrovik.wecker.TestHelper.click;
import static com.cyrovik.wecker.TestHelper.idle;
import static com.cyrovik.wecker.TestHelper.saveAlarm;
import static com.cyrovik.wecker.TestHelper.systemAlarms;
import static com.cyrovik.wecker.TestHelper.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TimePicker;

import androidx.appcompat.widget.SwitchCompat;

import com.cyrovik.wecker.MyApplication;
import com.cyrovik.wecker.R;
import com.cyrovik.wecker.alarm.Alarm;
import com.cyrovik.wecker.alarm.AlarmManager;
import com.cyrovik.wecker.dialog.ConsentStatus;
import com.cyrovik.wecker.service.AlarmService;
import com.cyrovik.wecker.setup.InstallationsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The Robolectric application, which the first test asserts is MyApplication; tests pass it to
     * the stores they inspect.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setupDone() {
        // With showSetup false the launch does not start InstallationsActivity;
        // mainScreenStartsSetupConsentSettingsAndPurchase sets it true to check that path, and
        // commit writes it before the activity reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("showSetup", false).commit();
        shadowOf(app).grantPermissions(com.cyrovik.wecker.Var.WECKER_PERMISSIONS);
        // A decided consent keeps the consent dialog from covering the list; it is a static field,
        // so it must be reset before each test.
        MyApplication.consentStatus = ConsentStatus.PERSONALIZED;
    }

    /**
     * setup() runs create, start and resume, and idle() then runs whatever the activity posted, so
     * views are filled before the caller asserts on them.
     */
    private ActivityController<MainActivity> start(Intent intent) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        return controller;
    }

    /**
     * Each call creates a new MainActivity; tests call it a second time to see what survives a
     * restart.
     */
    private MainActivity launch() {
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).get();
    }

    /**
     * texts() flattens a view's text with a newline after each piece, which is why assertions look
     * for name + "\n".
     */
    private static View list(Activity activity) {
        return activity.findViewById(R.id.recyclerView);
    }

    /** The row of the alarm list that shows text. */
    private static View row(Activity activity, String text) {
        // Matching on text + "\n" keeps "Work" from matching a row that shows "Work late", because
        // "Work late\n" does not contain "Work\n"; the first matching child wins.
        android.view.ViewGroup list = (android.view.ViewGroup) list(activity);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text + "\n")) {
                return list.getChildAt(i);
            }
        }
        // Failing here prints the whole list text, so a missing row shows what was there instead.
        throw new AssertionError(text + " not in " + texts(list));
    }

    private static AlertDialog dialog() {
        // A dialog shown from posted work exists only after the looper runs, so idle comes before
        // reading the latest one.
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void launcherOpensTheAlarmList() throws Exception {
        assertTrue(app instanceof MyApplication);
        // An empty store shows only the noAlarms placeholder.
        assertEquals(app.getString(R.string.noAlarms) + "\n", texts(list(launch())));

        Alarm alarm = new Alarm(-1, -1, app, true);
        alarm.name = "Work";
        alarm.monday = true;
        alarm.hour = 6;
        alarm.minute = 45;
        alarm.active = true;
        alarm.save();
        // A fresh launch after save() shows the name and drops the placeholder.
        String texts = texts(list(launch()));
        assertTrue(texts, texts.contains("Work\n") && !texts.contains(app.getString(R.string.noAlarms)));
    }

    @Test
    public void sortChoiceSurvivesARestart() throws Exception {
        saveAlarm(app, "Work", 6, 45, true, Calendar.MONDAY);
        MainActivity activity = launch();
        // With the default sort, a 6:45 alarm is grouped under the morgens heading.
        assertTrue(texts(list(activity)).contains(app.getString(R.string.morgens)));

        // Menu item 1 opens the sort dialog, and item 2 picks the grouping by active state, whose
        // activated heading appears at once.
        shadowOf(activity).clickMenuItem(1);
        shadowOf(dialog()).clickOnItem(2);
        idle();
        assertTrue(texts(list(activity)).contains(app.getString(R.string.activated)));

        // The relaunch still shows activated and no morgens, so the choice was stored, as
        // listSortedBy does directly through alarmSortType.
        String texts = texts(list(launch()));
        assertTrue(texts, texts.contains(app.getString(R.string.activated)) && !texts.contains(app.getString(R.string.morgens)));
    }

    private String listSortedBy(int sortType) {
        // Writing alarmSortType before launch selects the sort without the menu: 0 groups by time
        // of day, 1 by day groups, and 2 by active state and next ring, as the next test checks.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("alarmSortType", sortType).commit();
        return texts(list(launch()));
    }

    private static void assertInOrder(String texts, String... parts) {
        // Searching starts at 0 because at is -1. Each part + "\n" must occur after the previous
        // match; for "A\nB\n" with parts A and B, A is found at 0 and B is searched from 1 and
        // found at 2. A missing part gives -1, which fails next > at.
        int at = -1;
        for (String part : parts) {
            int next = texts.indexOf(part + "\n", at + 1);
            assertTrue(part + " after position " + at + " in\n" + texts, next > at);
            at = next;
        }
    }

    @Test
    public void listsSortByTimeByDayAndByNextAlarm() throws Exception {
        // The three alarms cover both time groups, three day groups and both states: Office at
        // 20:00 on weekdays, Early at 6:10 at the weekend, and Late at 6:30 on Monday, which is
        // then deactivated.
        saveAlarm(app, "Office", 20, 0, true, Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY, Calendar.THURSDAY, Calendar.FRIDAY);
        saveAlarm(app, "Early", 6, 10, true, Calendar.SATURDAY, Calendar.SUNDAY);
        Alarm late = saveAlarm(app, "Late", 6, 30, true, Calendar.MONDAY);
        late.active = false;
        late.save();

        // Within the morgens group, Early comes before Late because 6:10 is earlier than 6:30.
        assertInOrder(listSortedBy(0), app.getString(R.string.morgens), "Early", "Late", app.getString(R.string.abends), "Office");
        // The day sort lists the werktags group, then wochenende, then the single-day monday
        // group.
        assertInOrder(listSortedBy(1), app.getString(R.string.werktags), "Office", app.getString(R.string.wochenende), "Early",
                app.getString(R.string.monday), "Late");
        String byNext = listSortedBy(2);
        assertInOrder(byNext, app.getString(R.string.activated), app.getString(R.string.deactivated), "Late");
        Alarm office = new AlarmManager(app).getAlarmByName("Office");
        Alarm early = new AlarmManager(app).getAlarmByName("Early");
        // Which active alarm rings first depends on today's weekday and the clock, so the expected
        // order is computed from getNextAlarm instead of being fixed.
        boolean officeFirst = office.getNextAlarm().before(early.getNextAlarm());
        assertInOrder(byNext, officeFirst ? "Office" : "Early", officeFirst ? "Early" : "Office", app.getString(R.string.deactivated));
    }

    @Test
    public void addButtonCreatesAnAlarmThatTheSystemRings() {
        MainActivity activity = launch();
        activity.actionButton.performClick();
        idle();
        // The add button hides itself while the editor is open.
        assertEquals(View.GONE, activity.actionButton.getVisibility());
        ((EditText) activity.findViewById(R.id.editText)).setText("Gym");
        activity.findViewById(R.id.textView17).performClick();
        AlertDialog timeDialog = dialog();
        // The time field opens a dialog whose view is a TimePicker; its positive button takes
        // 5:30.
        TimePicker picker = (TimePicker) shadowOf(timeDialog).getView();
        picker.setHour(5);
        picker.setMinute(30);
        timeDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The seven day checkboxes are all unchecked to test the refusal; check3 is the one that
        // later makes the alarm wednesday.
        int[] days = {R.id.check1, R.id.checke2, R.id.check3, R.id.check4, R.id.check5, R.id.check6, R.id.check7};
        for (int day : days) {
            ((CheckBox) activity.findViewById(day)).setChecked(false);
        }

        // no weekday: refused with a hint, nothing stored or listed, the editor stays open
        activity.findViewById(R.id.imageButton2).performClick();
        idle();
        assertTrue(new AlarmManager(app).getAllAlarms().isEmpty());
        assertEquals(app.getString(R.string.noDaySelected), ShadowToast.getTextOfLatestToast());
        assertEquals(app.getString(R.string.noAlarms) + "\n", texts(list(activity)));
        assertEquals(View.GONE, activity.actionButton.getVisibility());
        // The save button is still found, so the editor stayed open.
        assertNotNull(activity.findViewById(R.id.imageButton2));

        ((CheckBox) activity.findViewById(R.id.check3)).setChecked(true);
        activity.findViewById(R.id.imageButton2).performClick();
        idle();
        // Saving with check3 ticked stores exactly one alarm.
        List<Alarm> alarms = new AlarmManager(app).getAllAlarms();
        assertEquals(1, alarms.size());
        Alarm alarm = alarms.get(0);
        assertEquals("Gym", alarm.name);
        assertTrue(alarm.wednesday && alarm.active && alarm.hour == 5 && alarm.minute == 30);
        assertNull(activity.findViewById(R.id.imageButton2));
        assertEquals(View.VISIBLE, activity.actionButton.getVisibility());
        assertTrue(texts(list(activity)).contains("Gym\n"));

        // systemAlarms returns the alarms Robolectric recorded for this alarm id; exactly one must
        // be set, on Wednesday at 5:30.
        List<org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm> scheduled = systemAlarms(alarm.id, app, activity);
        assertEquals(1, scheduled.size());
        Calendar ring = Calendar.getInstance();
        ring.setTimeInMillis(scheduled.get(0).triggerAtTime);
        assertEquals(Calendar.WEDNESDAY, ring.get(Calendar.DAY_OF_WEEK));
        assertEquals(5, ring.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, ring.get(Calendar.MINUTE));
        // Both times are divided by 60000 so they are compared in whole minutes.
        assertEquals(alarm.getNextAlarm().getTimeInMillis() / 60000, scheduled.get(0).triggerAtTime / 60000);

        // Back leaves a new alarm's editor and brings the button back
        activity.actionButton.performClick();
        idle();
        activity.onBackPressed();
        idle();
        assertNull(activity.findViewById(R.id.imageButton2));
        assertEquals(View.VISIBLE, activity.actionButton.getVisibility());
    }

    @Test
    public void rowOpensTheEditorWhichSurvivesRotationAndBackClosesIt() throws Exception {
        Alarm alarm = saveAlarm(app, "Work", 6, 45, true, Calendar.MONDAY);
        // The controller is kept so the activity can be recreated as on a rotation.
        ActivityController<MainActivity> controller = start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        row(controller.get(), "Work").performClick();
        idle();
        assertEquals("Work", ((EditText) controller.get().findViewById(R.id.editText)).getText().toString());

        ((EditText) controller.get().findViewById(R.id.editText)).setText("Work late");
        // recreate() rebuilds the activity, and the unsaved "Work late" must still be in the
        // editor afterwards.
        controller.recreate();
        idle();
        MainActivity activity = controller.get();
        assertEquals("Work late", ((EditText) activity.findViewById(R.id.editText)).getText().toString());
        activity.findViewById(R.id.imageButton2).performClick();
        idle();
        // Saving from a row's editor renames the existing alarm, found by its id, rather than
        // adding a new one.
        assertEquals("Work late", new AlarmManager(app).getAlarmById(alarm.id).name);
        assertEquals(View.VISIBLE, activity.actionButton.getVisibility());

        row(activity, "Work late").performClick();
        idle();
        // Back closes an existing alarm's editor without finishing the activity.
        activity.onBackPressed();
        idle();
        assertNull(activity.findViewById(R.id.imageButton2));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void rowSwitchAndMenuTurnOffDeleteCopyAndSkipAlarms() throws Exception {
        Alarm alarm = saveAlarm(app, "Work", 6, 45, true, Calendar.MONDAY);
        MainActivity activity = launch();

        SwitchCompat onOff = row(activity, "Work").findViewById(R.id.switch1);
        // The switch updates storage and the system alarm immediately: off removes the recorded
        // alarm, and on sets exactly one again.
        onOff.performClick();
        assertFalse(new AlarmManager(app).getAlarmById(alarm.id).active);
        assertTrue(systemAlarms(alarm.id, app, activity).isEmpty());
        onOff.performClick();
        assertTrue(new AlarmManager(app).getAlarmById(alarm.id).active);
        assertEquals(1, systemAlarms(alarm.id, app, activity).size());
        idle();

        // skip the next ring: the refresh job sets no system alarm for it, the row says so
        Calendar next = alarm.getNextAlarm();
        row(activity, "Work").performLongClick();
        // Long-click menu items, as used here: 2 toggles skipping the next ring, 1 copies the
        // alarm, and 0 deletes it.
        shadowOf(dialog()).clickOnItem(2);
        // doWork is the refresh job run directly; it is the step that drops the system alarm of a
        // skipped ring.
        AlarmService.doWork(app);
        assertTrue(AlarmService.isAlarmIgnored(app, alarm.id, next.get(Calendar.DAY_OF_MONTH), next.get(Calendar.MONTH), next.get(Calendar.YEAR)));
        assertTrue(systemAlarms(alarm.id, app, activity).isEmpty());
        assertTrue(texts(row(activity, "Work")).contains(app.getString(R.string.alarmIsIgnored)));
        row(activity, "Work").performLongClick();
        // Choosing item 2 again undoes the skip, and the next refresh sets the system alarm again.
        shadowOf(dialog()).clickOnItem(2);
        AlarmService.doWork(app);
        assertEquals(1, systemAlarms(alarm.id, app, activity).size());

        row(activity, "Work").performLongClick();
        shadowOf(dialog()).clickOnItem(1);
        idle();
        List<Alarm> alarms = new AlarmManager(app).getAllAlarms();
        assertEquals(2, alarms.size());
        // The copy is expected second in getAllAlarms; it keeps the name and gets its own system
        // alarm.
        int copy = alarms.get(1).id;
        assertEquals("Work", alarms.get(1).name);
        assertEquals(1, systemAlarms(copy, app, activity).size());

        // Both rows show "Work", and row() takes the first, so this deletes the original; the
        // assertions below prove it, since the copy keeps its alarm.
        row(activity, "Work").performLongClick();
        shadowOf(dialog()).clickOnItem(0);
        idle();
        assertNull(new AlarmManager(app).getAlarmById(alarm.id));
        assertTrue(systemAlarms(alarm.id, app, activity).isEmpty());
        assertEquals(1, systemAlarms(copy, app, activity).size());
    }

    @Test
    public void otherAppsRequestOpensThePrefilledEditor() {
        // The showAlarm action's extras carry the name, Friday, hour, minute and ringtone that
        // prefill the editor.
        Intent request = new Intent(app, MainActivity.class).setAction("com.cyrovik.wecker.showAlarm")
                .putExtra("Name", "Train").putExtra("Freitag", true).putExtra("Stunde", 7).putExtra("Minute", 5)
                .putExtra("ringtone", "content://media/internal/audio/media/7");
        MainActivity activity = start(request).get();
        assertEquals("Train", ((EditText) activity.findViewById(R.id.editText)).getText().toString());
        assertTrue(((CheckBox) activity.findViewById(R.id.check5)).isChecked());
        assertFalse(((CheckBox) activity.findViewById(R.id.check1)).isChecked());
        activity.findViewById(R.id.imageButton2).performClick();
        idle();
        Alarm alarm = new AlarmManager(app).getAllAlarms().get(0);
        assertTrue(alarm.friday && alarm.hour == 7 && alarm.minute == 5);
        com.cyrovik.wecker.preferences.PreferenceManager prefs = new com.cyrovik.wecker.preferences.PreferenceManager(app);
        // The ringtone extra ends up as the alarm's RingtoneUri, stored under index -1 like the
        // other per-alarm settings here.
        assertEquals("content://media/internal/audio/media/7", prefs.getString("RingtoneUri", "", alarm.id, -1));
    }

    @Test
    public void mainScreenStartsSetupConsentSettingsAndPurchase() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("showSetup", true).commit();
        // With showSetup true, launching starts InstallationsActivity.
        assertEquals(InstallationsActivity.class.getName(), shadowOf(launch()).getNextStartedActivity().getComponent().getClassName());

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("showSetup", false).commit();
        MyApplication.consentStatus = ConsentStatus.UNKNOWN;
        MainActivity activity = launch();
        // With consent UNKNOWN the launch shows the consent dialog, and choosing nonPersonalized
        // stores 2 under ads.
        AlertDialog consent = dialog();
        assertTrue(consent.isShowing());
        consent.findViewById(R.id.nonPersonalized).performClick();
        assertEquals(ConsentStatus.NON_PERSONALIZED, MyApplication.consentStatus);
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(app).getInt("ads", 0));

        // Options menu item 2 starts SettingsActivity.
        shadowOf(activity).clickMenuItem(2);
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // the billing service never sells: the purchase fails politely and premium stays off
        start(new Intent(app, MainActivity.class).putExtra("in-app", true));
        assertEquals(app.getString(R.string.kaufFehlgeschlagen), ShadowToast.getTextOfLatestToast());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getInt("apfelsalat", 5) == 746);
    }

    @Test
    public void expertModeCopiesOneRingsToneToAnyLaterRing() throws Exception {
        Alarm alarm = saveAlarm(app, "Work", 6, 45, true, Calendar.MONDAY);
        com.cyrovik.wecker.preferences.PreferenceManager prefs = new com.cyrovik.wecker.preferences.PreferenceManager(app);
        // The alarm is set up with expert mode, PlayMode 2 at index -1, and PlayMode 3 plus a
        // radio URL at index 0; index 31 gets nothing.
        prefs.setInt("Wiederholen", 31, alarm.id, -1);
        prefs.setBoolean("musicExpertMode", true, alarm.id, -1);
        prefs.setInt("PlayMode", 2, alarm.id, -1);
        prefs.setInt("PlayMode", 3, alarm.id, 0);
        prefs.setString("RadioUrl", "http://localhost/stream", alarm.id, 0);
        prefs.commit();
        MainActivity activity = launch();
        row(activity, "Work").performClick();
        idle();
        // The tone section is opened, imageButton4 shows the copy dialog, and entry 31 is ticked
        // and confirmed before the alarm is saved.
        click(activity.findViewById(R.id.scroll), app.getString(R.string.alarmTone), 0);
        activity.findViewById(R.id.imageButton4).performClick();
        AlertDialog copy = dialog();
        shadowOf(copy).clickOnItem(31);
        copy.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        activity.findViewById(R.id.imageButton2).performClick();
        idle();
        // Index 31 now holds index 0's PlayMode and RadioUrl; without the copy, getInt would
        // return its default of 2.
        assertEquals(3, prefs.getInt("PlayMode", 2, alarm.id, 31));
        assertEquals("http://localhost/stream", prefs.getString("RadioUrl", "", alarm.id, 31));
    }

    @Test
    public void editorStoresEveryToneMode() throws Exception {
        // Storage read is granted first; the song step withdraws it and restores it to test the
        // permission request.
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        MainActivity activity = launch();
        activity.actionButton.performClick();
        idle();
        View editor = activity.findViewById(R.id.scroll);
        String toneTitle = app.getString(R.string.alarmTone);
        click(editor, toneTitle, 0);
        click(editor, toneTitle, 1);
        AlertDialog toneDialog = dialog();
        // The tone dialog's spinner2 selects the mode; each step below picks a mode and uses that
        // mode's chooser.
        Spinner mode = toneDialog.findViewById(R.id.spinner2);

        click(toneDialog.getWindow().getDecorView(), app.getString(R.string.systemtone), 0);
        // The system tone entry starts the ringtone picker, whose result supplies the URI saved as
        // RingtoneUri.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, Uri.parse("content://media/internal/audio/media/3")));

        mode.setSelection(0);
        idle();
        click(toneDialog.getWindow().getDecorView(), app.getString(R.string.song), 0);
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The permission is withdrawn before the song result is delivered, so handling that result
        // starts a permission request.
        shadowOf(app).denyPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File("/music/wake.mp3"))));
        // a refused storage permission is not asked for again; a granted one reads the file
        Intent ask = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(ask, Activity.RESULT_OK, new Intent(ask).putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{android.content.pm.PackageManager.PERMISSION_DENIED}));
        // After a denied result no new request is started.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        // With the permission granted again, the granted result lets the file's path and title be
        // stored as Uri and songTitle.
        shadowOf(activity).receiveResult(ask, Activity.RESULT_OK, new Intent(ask).putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{android.content.pm.PackageManager.PERMISSION_GRANTED}));

        mode.setSelection(1);
        idle();
        click(toneDialog.getWindow().getDecorView(), app.getString(R.string.playlist), 0);
        // The playlist mode opens a dialog titled choosePlaylist.
        assertEquals(app.getString(R.string.choosePlaylist), shadowOf(dialog()).getTitle().toString());

        mode.setSelection(3);
        idle();
        click(toneDialog.getWindow().getDecorView(), app.getString(R.string.url), 0);
        AlertDialog urlDialog = dialog();
        ((EditText) urlDialog.findViewById(R.id.editText2)).setText("http://localhost/stream");
        // The URL mode takes its address from editText2 in a dialog of its own.
        urlDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // Mode 4 is the last one selected, so the alarm is saved with PlayMode 4 while the values
        // from the other modes stay stored as well.
        mode.setSelection(4);
        idle();
        ((CheckBox) activity.findViewById(R.id.check1)).setChecked(true);
        // check1 is ticked first, because saving with no day is refused.
        activity.findViewById(R.id.imageButton2).performClick();
        idle();

        Alarm alarm = new AlarmManager(app).getAllAlarms().get(0);
        com.cyrovik.wecker.preferences.PreferenceManager prefs = new com.cyrovik.wecker.preferences.PreferenceManager(app);
        assertEquals(4, prefs.getInt("PlayMode", 2, alarm.id, -1));
        assertEquals("content://media/internal/audio/media/3", prefs.getString("RingtoneUri", "", alarm.id, -1));
        assertEquals("/music/wake.mp3", prefs.getString("Uri", "", alarm.id, -1));
        assertEquals("wake.mp3", prefs.getString("songTitle", "", alarm.id, -1));
        assertEquals("http://localhost/stream", prefs.getString("RadioUrl", "", alarm.id, -1));
    }
}
