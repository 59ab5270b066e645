/*
 * Drives the main screen and the speech editor through Robolectric to check that the text an alarm
 * speaks matches what the editor stored for it. The test opens a new alarm from MainActivity and
 * takes the intent that starts SpeakTextActivity. It then edits the announcement twice, first
 * turning off a checkbox and then writing its own text with a modifier. After each edit it reads
 * the spoken text back through TestHelper.spokenText for the saved alarm's id, and it pauses or
 * tears down the editor before each of these reads.
 */
package com.cyrovik.wecker.activity;

import static com.cyrovik.wecker.TestHelper.click;
import static com.cyrovik.wecker.TestHelper.idle;
import static com.cyrovik.wecker.TestHelper.spokenText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.widget.CheckBox;
import android.widget.EditText;

import com.cyrovik.wecker.R;
import com.cyrovik.wecker.alarm.Alarm;
import com.cyrovik.wecker.alarm.AlarmManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SpeakTextActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void textChosenInTheEditorIsWhatTheAlarmSpeaks() throws Exception {
        // The user name stored here is what the later assertions look for in the spoken text.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("showSetup", false).putString("UserName", "Max").commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // idle() lets the main looper run the work posted by the click before the list entries are
        // clicked.
        main.actionButton.performClick();
        idle();
        String readText = app.getString(R.string.readText);
        // Both clicks target views inside the scroll view labelled with the readText string, by
        // occurrence 0 and 1, and the second one leads to the started activity taken next.
        click(main.findViewById(R.id.scroll), readText, 0);
        click(main.findViewById(R.id.scroll), readText, 1);
        Intent open = shadowOf(main).getNextStartedActivity();
        // The default of -1 tells a missing extra apart from the expected 0.
        assertEquals(0, open.getIntExtra("snooze", -1));

        // list mode: the date is left out
        ActivityController<SpeakTextActivity> editor = Robolectric.buildActivity(SpeakTextActivity.class, open).setup();
        ((CheckBox) editor.get().findViewById(R.id.checkBox1)).setChecked(false);
        // The editor goes through pause, stop and destroy before the alarm is saved and read.
        editor.pause().stop().destroy();
        // imageButton2 saves the alarm, and the first alarm in the manager is taken as the one
        // just made.
        main.findViewById(R.id.imageButton2).performClick();
        idle();
        Alarm alarm = new AlarmManager(app).getAllAlarms().get(0);
        // The editor's intent must name the saved alarm's id, which shows the edits were tied to
        // that alarm.
        assertEquals(alarm.id, open.getIntExtra("alarmId", -1));
        String spoken = spokenText(app, alarm.id);
        // The message is the spoken text itself, so a failure shows what was said.
        assertTrue(spoken, spoken.contains(", Max.") && !spoken.contains("Today is"));

        // own text with a modifier; the voice comes from the host's TTS check (request 765)
        editor = Robolectric.buildActivity(SpeakTextActivity.class, open).setup();
        // A second editor built on the same intent reopens the same alarm's settings.
        SpeakTextActivity activity = editor.get();
        activity.findViewById(R.id.radioButton4).performClick();
        ((EditText) activity.findViewById(R.id.editText)).setText("Morning ");
        ((EditText) activity.findViewById(R.id.editText)).setSelection(8);
        click(activity.findViewById(R.id.ll34), app.getString(R.string.ihrName), 0);
        // Picking the name modifier is expected to have started the text-to-speech data check for
        // a result.
        Intent check = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, check.getAction());
        // The faked answer lists two voices, and the assertion below expects the second one to be
        // stored as the alarm's language.
        shadowOf(activity).receiveResult(check, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, new Intent()
                .putStringArrayListExtra(TextToSpeech.Engine.EXTRA_AVAILABLE_VOICES, new ArrayList<>(Arrays.asList("deu-DEU", "eng-GBR"))));
        idle();
        // Pausing the editor comes before the preference manager reads the alarm's settings back.
        editor.pause();
        com.cyrovik.wecker.preferences.PreferenceManager prefs = new com.cyrovik.wecker.preferences.PreferenceManager(app);
        assertEquals("eng-GBR", prefs.getString("TextToSpeechLanguage", "", alarm.id, 0));
        // The stored text keeps the %name% placeholder, and the name appears only when the text is
        // spoken.
        assertEquals("Morning %name% ", prefs.getString("Ansage", "", alarm.id, 0));

        spoken = spokenText(app, alarm.id);
        // The result is "Morning " followed by the name and the trailing space of the stored text,
        // with nothing else added in own-text mode.
        assertEquals("Morning Max ", spoken);
    }
}
