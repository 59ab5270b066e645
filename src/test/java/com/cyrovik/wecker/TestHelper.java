package com.cyrovik.wecker;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PersistableBundle;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyrovik.wecker.alarm.Alarm;
import com.cyrovik.wecker.receiver.AlarmStarter;
import com.cyrovik.wecker.service.AlarmBackgroundService;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

/**
 * Test helpers: view texts and clicks, stored alarms and the system alarms Robolectric holds.
 */
public class TestHelper {

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next service started for this class (others started before it are skipped), or null. */
    public static Intent startedService(Context context, Class<?> service) {
        Intent intent;
        while ((intent = shadowOf((android.app.Application) context.getApplicationContext()).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(service.getName())) {
                return intent;
            }
        }
        return null;
    }

    /**
     * Rings the alarm through AlarmBackgroundService, lets the host's text-to-speech engine start
     * and finish each piece as a real one would, and returns all that was spoken.
     */
    public static String spokenText(Context context, int alarmId) throws InterruptedException {
        TextToSpeech before = ShadowTextToSpeech.getLastTextToSpeechInstance();
        AlarmBackgroundService service = Robolectric.buildService(AlarmBackgroundService.class,
                new Intent().putExtra("AlarmId", alarmId)).create().startCommand(0, 1).get();
        TextToSpeech tts = null;
        for (int i = 0; i < 200 && (tts == null || tts == before); i++) {
            Thread.sleep(25);
            tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        }
        // an engine answers a while after it was created, never before its constructor returned
        Thread.sleep(300);
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        int spoken = 0;
        for (int waited = -10000; waited < 1500; waited += 25) {
            Thread.sleep(25);
            List<String> said = shadowOf(tts).getSpokenTextList();
            if (said.size() > spoken) {
                spoken = said.size();
                waited = 0;
                shadowOf(tts).getUtteranceProgressListener().onStart("messageID");
                shadowOf(tts).getUtteranceProgressListener().onDone("messageID");
            }
        }
        service.onStartCommand(new Intent().putExtra("action", "stop"), 0, 2);
        return String.join("", shadowOf(tts).getSpokenTextList());
    }

    /** The parameters the system hands a job: its id and extras. */
    public static JobParameters jobParameters(JobInfo job) throws Exception {
        Constructor<?> longest = null;
        for (Constructor<?> c : JobParameters.class.getDeclaredConstructors()) {
            if (longest == null || c.getParameterCount() > longest.getParameterCount()) {
                longest = c;
            }
        }
        Class<?>[] types = longest.getParameterTypes();
        Object[] values = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            if (types[i] == int.class) {
                values[i] = job.getId();
            } else if (types[i] == boolean.class) {
                values[i] = false;
            } else if (types[i] == PersistableBundle.class) {
                values[i] = job.getExtras();
            }
        }
        longest.setAccessible(true);
        return (JobParameters) longest.newInstance(values);
    }

    /** The texts of all shown TextViews under a view, one per line. */
    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out, null);
        return out.toString();
    }

    /** Clicks the nearest clickable view around the index-th shown text that has one. */
    public static void click(View root, String text, int index) {
        List<TextView> found = new ArrayList<>();
        collect(root, new StringBuilder(), found);
        for (TextView t : found) {
            View v = t;
            while (v != null && !v.hasOnClickListeners()) {
                v = v.getParent() instanceof View ? (View) v.getParent() : null;
            }
            if (v != null && t.getText().toString().equals(text) && index-- == 0) {
                v.performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no clickable view shows " + text + " in\n" + texts(root));
    }

    private static void collect(View view, StringBuilder out, List<TextView> found) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            out.append(((TextView) view).getText()).append('\n');
            if (found != null) {
                found.add((TextView) view);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out, found);
            }
        }
    }

    /** Saves an active alarm on the given Calendar weekdays through Alarm.save. */
    public static Alarm saveAlarm(Context context, String name, int hour, int minute, boolean repeat, int... weekdays) throws Exception {
        Alarm alarm = new Alarm(-1, -1, context, true);
        alarm.name = name;
        alarm.hour = hour;
        alarm.minute = minute;
        for (int day : weekdays) {
            alarm.setDay(day, true);
        }
        alarm.repeat = repeat;
        alarm.active = true;
        alarm.save();
        return alarm;
    }

    /** The system alarms that fire receiver.AlarmStarter for this alarm id (see below). */
    public static List<ShadowAlarmManager.ScheduledAlarm> systemAlarms(int alarmId, Context... contexts) {
        return systemAlarms(AlarmStarter.class, alarmId, contexts);
    }

    /**
     * The system alarms that fire this receiver (for this alarm id, -1: any). Robolectric keeps one
     * alarm list per context, where Android has one system service, so the lists of all contexts
     * the app used are read, without alarms whose PendingIntent was cancelled.
     */
    public static List<ShadowAlarmManager.ScheduledAlarm> systemAlarms(Class<?> receiver, int alarmId, Context... contexts) {
        List<ShadowAlarmManager.ScheduledAlarm> out = new ArrayList<>();
        List<Object> seen = new ArrayList<>();
        for (Context context : contexts) {
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
                Intent intent = shadowOf(alarm.operation).getSavedIntent();
                if (!shadowOf(alarm.operation).isCanceled() && !seen.contains(alarm.operation)
                        && intent.getComponent() != null && intent.getComponent().getClassName().equals(receiver.getName())
                        && (alarmId == -1 || intent.getIntExtra("AlarmId", -1) == alarmId)) {
                    seen.add(alarm.operation);
                    out.add(alarm);
                }
            }
        }
        return out;
    }
}
