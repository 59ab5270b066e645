/*
 * Shows the ringing-alarm screen and keeps it tied to the AlarmSoundHelper that plays the alarm.
 * The helper is taken over from AlarmBackgroundService through a static field, or built from the
 * launching intent, and it gets this activity so it can call stop, turnOff and snooze. The "theme"
 * preference picks a Theme that builds and fills the layout, and data providers report back
 * through dataLoadFinished, which routes each provider type to the matching theme update. Touches
 * go to the theme, and leaving the screen through onStop or onDestroy snoozes the alarm through
 * the helper unless the guards there say otherwise.
 */
package com.cyrovik.wecker.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.cyrovik.wecker.ContextWrapper;
import com.cyrovik.wecker.Log_;
import com.cyrovik.wecker.MyApplication;
import com.cyrovik.wecker.R;
import com.cyrovik.wecker.Var;
import com.cyrovik.wecker.dataprovider.provider.BirthdayProvider;
import com.cyrovik.wecker.dataprovider.provider.CalendarProvider;
import com.cyrovik.wecker.dataprovider.provider.DataProvider;
import com.cyrovik.wecker.dataprovider.provider.RSSProvider;
import com.cyrovik.wecker.dataprovider.provider.TasksAPIProvider;
import com.cyrovik.wecker.dataprovider.provider.WeatherProvider;
import com.cyrovik.wecker.dialog.ConsentStatus;
import com.cyrovik.wecker.helper.AlarmSoundHelper;
import com.cyrovik.wecker.service.AlarmBackgroundService;
import com.cyrovik.wecker.theme.ModernTheme;
import com.cyrovik.wecker.theme.OldTheme;
import com.cyrovik.wecker.theme.Theme;

import java.util.List;

/**
 * Klasse die den Weckerläuft statartet
 */
public class AlarmActivity extends Activity {
    private final static String TAG = "AlarmActivity";
    /**
     * Shared with AlarmBackgroundService; every snooze, turn-off and sleep decision in this class
     * goes through this helper.
     */
    private AlarmSoundHelper alarmSoundHelper;
    private SharedPreferences preferences;
    /**
     * Set in onCreate; it is null before that, which is why onTouchEvent checks it.
     */
    private Theme theme;

    /**
     * These flags let the alarm window appear above the lock screen, dismiss the keyguard and
     * switch the display on; they are added once the window is attached.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
        );
    }

    /**
     * Sobald die Activity gestartet wird, wird das Alarmlayout angezeigt
     *
     * @param savedInstanceState
     * @category GUI
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reuses the helper the background service already created and then clears the static
        // field, so a later activity instance does not pick up the same helper again.
        alarmSoundHelper = AlarmBackgroundService.alarmSoundHelper;
        if (alarmSoundHelper == null) {
            alarmSoundHelper = new AlarmSoundHelper(this, getIntent());
        }
        AlarmBackgroundService.alarmSoundHelper = null;

        // This layout is replaced further down by the theme's own view; it is only in place while
        // the theme objects are constructed.
        setContentView(R.layout.old_theme);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        Log_.d(TAG, "OnCreate AlarmActivity", this);
        boolean isFullscreen = preferences.getBoolean("Fullscreen", false);
        // Any value other than "modern", including the default "classic", selects OldTheme.
        if (preferences.getString("theme", "classic").equals("modern")) {
            theme = new ModernTheme(this);
        } else {
            theme = new OldTheme(this);
        }

        // The theme's root view has to be a LinearLayout, because the ad banner is inserted into
        // it at index 0.
        LinearLayout layout = (LinearLayout) theme.onCreateView(this);
        setContentView(layout);

        // The last argument is true whenever schlummerAnz differs from bereitsGeschlummert, and
        // false once they are equal.
        theme.onStart(this, alarmSoundHelper.alarmName, alarmSoundHelper.getUserName(), alarmSoundHelper.schlummerAnz != alarmSoundHelper.bereitsGeschlummert);
        /* ANFANG AdMob */
        if (!MyApplication.birne) {
            if (MyApplication.consentStatus != null && MyApplication.consentStatus != ConsentStatus.UNKNOWN) {
                AdView mAdView = new AdView(this);
                mAdView.setAdUnitId("YOUR_AD_UNIT_ID");
                mAdView.setAdSize(AdSize.BANNER);
                // Index 0 places the banner before all of the theme's content.
                layout.addView(mAdView, 0);
                Bundle extras = new Bundle();
                if (MyApplication.consentStatus == null || MyApplication.consentStatus == ConsentStatus.UNKNOWN || MyApplication.consentStatus == ConsentStatus.NON_PERSONALIZED) {
                    // The "npa" extra set to "1" asks AdMob for non-personalized ads; with the
                    // outer check, this applies when consent is NON_PERSONALIZED.
                    extras.putString("npa", "1");
                }
                mAdView.loadAd(new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).addTestDevice("YOUR_TEST_DEVICE_ID").build());
            }
        }
        /* ENDE AdMob */

        if (isFullscreen) {
            // Fullscreen is only requested when the "Fullscreen" preference is set, which defaults
            // to false.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        // Done last, once the theme has been started and the layout is final.
        alarmSoundHelper.setActivity(this);
    }

    /**
     * Touches that arrive before the theme exists are ignored, and every touch is reported as
     * handled by returning true.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (theme != null) {
            theme.onTouchEvent(event);
        }
        return true;
    }

    @Override
    protected void onPause() {
        Log_.d(TAG, "FUNC OnPause", this);
        super.onPause();
    }

    @Override
    protected void onStop() {
        Log_.d(TAG, "FUNC OnStop", this);
        //Wenn der User das Handy ausschaltet und der Bildschirm damit geschlossen wird, soll der Alarm geschlummert werden
        if (hasWindowFocus() && preferences.getBoolean("snoozeWhenDisplayOff", true)) {
            Log_.d(TAG, "AlarmActivity snooze: Grund: onStop", this);
            alarmSoundHelper.snoozeIgnoreDlg();
        }
        super.onStop();
    }

    @Override
    protected void onResume() {
        Log_.d(TAG, "FUNC onResume", this);
        super.onResume();
    }

    /**
     * Wenn die Activity beendet wird, soll der Alarm geschlummert werden
     */
    @Override
    protected void onDestroy() {
        try {
            // When goesSleep is set the alarm is being ended on purpose, so no snooze is
            // triggered.
            if (!alarmSoundHelper.goesSleep) {//Wenn der Alarm einschlafen soll, wird nix gemacht
                Log_.d(TAG, "AlarmActivity snooze: Grund: onDestroy", this);
                alarmSoundHelper.snoozeIgnoreDlg();
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Beendet die Anzeige des Alarms
     */
    public void stop() {
        theme.onStop();
        finish();
    }

    /**
     * Schaltet den Alarm aus
     *
     * @category Weckerlogik
     */
    public void turnOff() {
        alarmSoundHelper.turnOff();
    }


    /**
     * Schlummert den Alarm sobald der Button gedrückt wird
     *
     * @category Weckerlogik
     */
    public void snooze() {
        alarmSoundHelper.snooze();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the locale from MyApplication.language, so resources in this
        // activity use the app's chosen language.
        super.attachBaseContext(ContextWrapper.wrap(newBase, Var.getLocaleFromString(MyApplication.language)));
    }

    /**
     * Receives each provider once it has finished loading. Null providers, providers without data
     * and unknown provider types are ignored, and a BirthdayProvider triggers two theme updates.
     */
    public void dataLoadFinished(DataProvider dataProvider) {
        if (dataProvider != null && dataProvider.wasDataAvailable()) {
            if (dataProvider instanceof BirthdayProvider) {
                BirthdayProvider provider = (BirthdayProvider) dataProvider;
                theme.onContactBirthdayUpdate(provider.getNames(), provider.getEvents(), provider.getLabels());
                theme.onUserHasBirthday(provider.hasOwnerBirthday());
            } else if (dataProvider instanceof CalendarProvider) {
                theme.onCalendarEventUpdate(((CalendarProvider) dataProvider).getEvents());
            } else if (dataProvider instanceof RSSProvider) {
                RSSProvider provider = (RSSProvider) dataProvider;
                List<String> title = provider.getNewsTitles();
                List<String> description = provider.getNewsDescriptions();
                String[] kurzel = new String[title.size()];
                for (int i = 0; i < title.size(); i++) {
                    kurzel[i] = provider.getCopyright();
                }
                theme.onNewsUpdate(title.toArray(new String[0]), description.toArray(new String[0]), kurzel);
            } else if (dataProvider instanceof TasksAPIProvider) {
                theme.onTasksUpdate(((TasksAPIProvider) dataProvider).getTasks());
            } else if (dataProvider instanceof WeatherProvider) {
                WeatherProvider provider = (WeatherProvider) dataProvider;
                int minTemp = provider.getMinimumTemperature(), maxTemp = provider.getMaximumTemperature(), currentTemp = provider.getTemperatureNow();
                String weatherNow = provider.getWeatherCodeNow(), weatherToday = provider.getWeatherCodeToday(), descriptionNow = provider.getDescriptionNow(), descriptionDay = provider.getDescriptionToday(), copyright = provider.getCopyright();
                String location = provider.getLocation();
                // A missing location is shown as the R.string.posUnb text.
                if (location == null) {
                    location = getString(R.string.posUnb);
                }
                String unit = provider.getUnit();
                theme.onWeatherUpdate(currentTemp, minTemp, maxTemp, weatherNow, weatherToday, descriptionNow, descriptionDay, copyright, unit, location);
            }
        }
    }
}
