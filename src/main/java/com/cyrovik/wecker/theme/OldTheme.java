package com.cyrovik.wecker.theme;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextClock;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.cyrovik.wecker.Log_;
import com.cyrovik.wecker.R;
import com.cyrovik.wecker.Var;
import com.cyrovik.wecker.activity.AlarmActivity;
import com.cyrovik.wecker.dataprovider.Weather;
import com.cyrovik.wecker.helper.LanguageHelper;
import com.cyrovik.wecker.helper.UnitHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class OldTheme extends ThemeHelper implements View.OnClickListener {
    private static final String TAG = "OldTheme";

    private TextSwitcher textSwitcher;
    /**
     * Index into displayTexts of the entry on screen; it wraps to 0 after the last entry.
     */
    private int textSwitcherCurrentPage;
    private Timer textSwitcherTimer = null;
    private List<String> displayTexts = new ArrayList<String>(10);
    private List<String> copyrights = new ArrayList<String>(10);

    private Button snoozeBtn, offBtn;
    private AlertDialog confirmDlg;
    private TextView copyrightView, positionView;
    private View view;
    private  String alarmName;

    private SharedPreferences prefs;

    public OldTheme(Context context) {
        super(context);
        // The written date is added first, so the panel has one entry before any data arrives.
        this.addDisplayText(LanguageHelper.getDateWritten(context));

        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Override
    public View onCreateView(final Context context) {
        view = LayoutInflater.from(context).inflate(R.layout.old_theme, null, false);

        // TextClock needs API 17; whichever hour format LanguageHelper says is not in use gets its
        // custom format cleared.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            TextClock clock = (TextClock) view.findViewById(R.id.digitalClock1);
            if(!LanguageHelper.use24hFormat(context)) {
                clock.setFormat24Hour(null);
            } else {
                clock.setFormat12Hour(null);
            }
        }

        snoozeBtn = (Button) view.findViewById(R.id.buttonwe1);
        offBtn = (Button) view.findViewById(R.id.buttonwe2);
        // Both buttons share onClick below, which tells them apart by comparing the clicked view.
        snoozeBtn.setOnClickListener(this);
        offBtn.setOnClickListener(this);

        view.findViewById(R.id.weatherPowered).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse("https://darksky.net/poweredby/"));
                // activity is set only in onStart, so this click relies on onStart having run.
                activity.startActivity(browserIntent);
            }
        });

        TextView alarmNameView = ((TextView)view.findViewById(R.id.textView1));
        // alarmName is only assigned in onStart, which sets this text again after storing it.
        alarmNameView.setText(alarmName);
        copyrightView = ((TextView)view.findViewById(R.id.copyright));
        positionView = ((TextView)view.findViewById(R.id.pos));

        textSwitcher = ((TextSwitcher)view.findViewById(R.id.textSwitcher1));
        // The factory makes the TextViews that the switcher alternates between.
        textSwitcher.setFactory(new ViewSwitcher.ViewFactory() {
            public View makeView() {
                TextView t = new TextView(context);
                t.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                t.setTextSize(36);
                t.setTextColor(Color.BLACK);

                return t;
            }
        });

        Animation in = AnimationUtils.loadAnimation(context, android.R.anim.slide_in_left);
        Animation out = AnimationUtils.loadAnimation(context, android.R.anim.slide_out_right);
        // Only the out animation is slowed to 2000 ms; the in animation keeps the platform
        // duration.
        out.setDuration(2000);
        textSwitcher.setInAnimation(in);
        textSwitcher.setOutAnimation(out);

        // Runs on the Timer thread and wraps the page, e.g. with 3 entries the pages go 0, 1, 2,
        // 0; refreshTextSwitcher then posts the change to the UI thread.
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                Log_.d(TAG, "run", context);
                if(textSwitcherCurrentPage < displayTexts.size() - 1)
                    textSwitcherCurrentPage++;
                else
                    textSwitcherCurrentPage = 0;
                refreshTextSwitcher();
            }
        };

        // Page time in seconds, e.g. 5 gives a first change after 5000 ms and then every 5000 ms;
        // 0 or less schedules nothing, but the Timer is still created so onStop can cancel it.
        int pageTimeSec = prefs.getInt("Blattzeit", Var.DEFAULT_BLATTZEIT);
        textSwitcherTimer = new Timer();
        if(pageTimeSec > 0) {
            textSwitcherTimer.schedule(task, pageTimeSec * 1000, pageTimeSec * 1000);
        }

        return view;
    }

    @Override
    public void onStart(AlarmActivity activity, String alarmName, String userName, boolean snoozeEnabled) {
        super.onStart(activity, alarmName, userName, snoozeEnabled);
        // super.onStart stores the activity first, which refreshTextSwitcher and refreshBackground
        // need for runOnUiThread.
        snoozeBtn.setEnabled(snoozeEnabled);

        this.alarmName = alarmName;
        ((TextView) view.findViewById(R.id.textView1)).setText(alarmName);
        refreshTextSwitcher();
        refreshBackground();
    }

    @Override
    public void onNewsUpdate(String[] newsTitles, String[] newsDescriptions, String[] newsCopyright) {
        if(!prefs.getBoolean("oldThemeRss", false))
            return;

        List<String> headlines = Arrays.asList(newsTitles);
        List<String> copyright = Arrays.asList(newsCopyright);

        displayTexts.addAll(headlines);
        copyrights.addAll(copyright);
    }

    @Override
    public void onCalendarEventUpdate(CalendarEvent[] events) {
        // Calendars are on by default; all-day events show the fulltime label and the title on a
        // new line, timed ones the calendarEventAt text with the written start time.
        if(!prefs.getBoolean("oldThemeCalendars", true))
            return;

        for(CalendarEvent event : events) {
            if(event.isFullTime()) {
                addDisplayText(
                        context.getString(R.string.fulltime)
                        + ": \n"
                        + event.getTitle());
            } else {
                addDisplayText(
                        context.getString(R.string.calendarEventAt,
                            event.getTitle(),
                            LanguageHelper.getTimeOfDayWritten(
                                    context,
                                    event.getBeginTimeHour(),
                                    event.getBeginTimeMinute()))
                        );
            }
        }
    }

    @Override
    public void onUserHasBirthday(boolean hasBirthday) {
        if(!prefs.getBoolean("oldTHemeBirthdays", true))
            return;

        // The congratulation text uses the same label that eventTypeToHumanReadableString gives
        // contact birthdays.
        if(hasBirthday)
            addDisplayText(context.getString(R.string.herzlichenGluckwunsch, eventTypeToHumanReadableString(Event.TYPE_BIRTHDAY, null)));
    }

    @Override
    public void onContactBirthdayUpdate(String[] names, Integer[] types, String[] labels) {
        if(!prefs.getBoolean("oldTHemeBirthdays", true))
            return;

        // names, types and labels are read by the same index, so types and labels need at least
        // names.length entries.
        for(int i = 0; i < names.length; i++) {
            addDisplayText(names[i] + ": " + eventTypeToHumanReadableString(types[i], labels[i]));
        }
    }

    @Override
    public void onWeatherUpdate(final int tempNow, final int tempMin, final int tempMax,
                                final String weatherCodeNow, final String weatherCodeToday,
                                final String descriptionNow, final String descriptionToday,
                                final String copyright, final String unit,
                                final String location) {
        // The location and the background are updated even when the weather text is switched off
        // below.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                positionView.setText(activity.getString(R.string.pos, location));
            }
        });

        refreshBackground();

        if(!prefs.getBoolean("oldThemeWeather", true))
            return;

        String unitSymbol = UnitHelper.getUnitSymbol(unit);
        addDisplayText(context.getString(R.string.weatherNowDisplay, descriptionNow, tempNow, unitSymbol), copyright);
        addDisplayText(context.getString(R.string.weatherTodayDisplay, descriptionToday, tempMin, tempMax, unitSymbol), copyright);
    }

    @Override
    public void onTasksUpdate(String[] tasks) {
        // Tasks are off by default; each task becomes its own entry under the task label.
        if(!prefs.getBoolean("oldThemeGoogleTasks", false))
            return;

        for(String task : tasks) {
            addDisplayText(context.getString(R.string.task) + "\n " + task);
        }
    }

    @Override
    public void onStop() {
        // Stops automatic page changes and closes the confirmation dialog if one was created.
        textSwitcherTimer.cancel();

        if(confirmDlg != null) {
            confirmDlg.dismiss();
        }
    }

    @Override
    protected void onSwipeGesture(float xStart, float yStart, float xEnd, float yEnd) {
        // Only horizontal direction counts; equal x values keep the page but still refresh, and a
        // right swipe on page 0 stays at 0 instead of wrapping.
        if (xStart > xEnd) {
            //Nach Links wischen
            if(textSwitcherCurrentPage < displayTexts.size() - 1)
                textSwitcherCurrentPage++;
            else
                textSwitcherCurrentPage = 0;
        } else if(xStart < xEnd) {
            //Nach Rechts wischen
            if(textSwitcherCurrentPage > 0)
                textSwitcherCurrentPage--;
            else
                textSwitcherCurrentPage = 0;
        }
        refreshTextSwitcher();
    }

    @Override
    public void onClick(View view) {
        // The click is matched against the two stored buttons; any other view does nothing.
        if(view.equals(offBtn)) {
            activity.turnOff();
        } else if(view.equals(snoozeBtn)) {
            activity.snooze();
        }
    }

    private void refreshTextSwitcher() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The index is read when the runnable runs on the UI thread, not when it was
                // posted.
                textSwitcher.setCurrentText(displayTexts.get(textSwitcherCurrentPage));

                if(textSwitcherCurrentPage >= 0 && textSwitcherCurrentPage < copyrights.size()) {
                    String copyright = copyrights.get(textSwitcherCurrentPage);

                    if(copyright != null && !copyright.isEmpty()) {
                        copyrightView.setText(context.getString(R.string.copyright, copyright));
                        copyrightView.setVisibility(View.VISIBLE);
                    } else {
                        copyrightView.setVisibility(View.INVISIBLE);
                    }
                }
            }
        });
    }

    private void refreshBackground() {
        // Christmas dates and Dec 31 take priority; otherwise "backgroundType" chooses the weather
        // image or the file path in "HintergrundBild", and any other value leaves the background
        // unchanged.
        String ownBg = prefs.getString("HintergrundBild", "default");
        if(isChristmas()) {
            setBackground(R.drawable.christmas, view);
        } else if(isSilvester()) {
            setBackground(R.drawable.silvester, view);
        } else if(prefs.getString("backgroundType", "weather").equals("weather")) {
            // Coordinates and forecast code come from a separate preferences file; missing
            // coordinates read as 0.
            SharedPreferences pref = context.getSharedPreferences("com.cyrovik.wetter", Context.MODE_PRIVATE);
            float longitude = pref.getFloat("Lon", 0);
            float latitude = pref.getFloat("Lat", 0);
            int weatherCode;
            // A stored code equal to Var.DEFAULT_WETTER_CODE, including an absent one, is replaced
            // by the fixed code 113.
            if(pref.getInt("ForecastCode", Var.DEFAULT_WETTER_CODE) == Var.DEFAULT_WETTER_CODE) {
                weatherCode = 113;
            } else {
                weatherCode = pref.getInt("ForecastCode", 0);
            }
            setBackground(new Weather(latitude, longitude, weatherCode).getImageResourceFromWeather(), view);
        } else if(prefs.getString("backgroundType", "weather").equals("own")) {
            setBackground(ownBg, view);
        }
    }

    private void addDisplayText(String t, String copyright) {
        displayTexts.add(t);
        copyrights.add(copyright);
    }

    private void addDisplayText(String t) {
        addDisplayText(t, null);
    }
}
