package com.cyrovik.wecker.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.cyrovik.wecker.MyApplication;
import com.cyrovik.wecker.R;
import com.cyrovik.wecker.Texts;
import com.cyrovik.wecker.alarm.Alarm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private MainActivity launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void launcherOpensTheAlarmList() throws Exception {
        assertTrue(app instanceof MyApplication);
        RecyclerView list = launch().findViewById(R.id.recyclerView);
        assertEquals(app.getString(R.string.noAlarms) + "\n", Texts.of(list));

        Alarm alarm = new Alarm(-1, -1, app, true);
        alarm.name = "Work";
        alarm.monday = true;
        alarm.hour = 6;
        alarm.minute = 45;
        alarm.active = true;
        alarm.save();
        String texts = Texts.of(launch().findViewById(R.id.recyclerView));
        assertTrue(texts, texts.contains("Work\n") && !texts.contains(app.getString(R.string.noAlarms)));
    }
}
