/*
 * Builds and drives the modern alarm screen. onCreateView inflates the layout, keeps the weather,
 * location and alarm-name views, wires the snooze and off swipe buttons to the alarm activity, and
 * reads every colour from the default shared preferences. Weather updates change those views in
 * place. News, calendar, contact-event and task updates each turn into a list of ContentElements
 * shown as a new tab, when the matching preference is on. Tab colours are reapplied whenever a tab
 * is added or the selection changes. onCreateView must run before the other callbacks, which use
 * the preferences and views it stores.
 */
package com.cyrovik.wecker.theme;

import android.app.LocalActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextClock;
import android.widget.TextView;

import com.cyrovik.wecker.R;
import com.cyrovik.wecker.Var;
import com.cyrovik.wecker.activity.AlarmActivity;
import com.cyrovik.wecker.helper.LanguageHelper;
import com.cyrovik.wecker.helper.UnitHelper;
import com.cyrovik.wecker.ui.SwipeButton;

import java.util.ArrayList;
import java.util.List;

public class ModernTheme extends ThemeHelper implements TabHost.OnTabChangeListener
{
    private static final String TAG = "ModernTheme";

    private TabHost tabHost;
    private SwipeButton snoozeBtn;

    private SharedPreferences prefs;

    /**
     * Read in onCreateView and applied by refreshTabsColor, which picks the selected or normal
     * pair for each tab.
     */
    private int tabNormalBackgroundColor;
    private int tabNormalTextColor;
    private int tabSelectedBackgroundColor;
    private int tabSelectedTextColor;

    /**
     * Used when tab contents are built, to colour every element's text and the scroll background.
     */
    private int tabContentBackgroundColor;
    private int tabContentTextColor;

    /**
     * Applied to the window in onStart, and only on Android 5.0 and later.
     */
    private int statusBarColor;
    private int navigationBarColor;

    private TextView weatherNowView;
    private TextView weatherTodayView;
    private ImageView weatherTodayIcon;
    private ImageView weatherNowIcon;

    private TextView locationView;
    private TextView alarmNameView;

    /**
     * @param context Our {@link Context}
     */
    public ModernTheme(Context context)
    {
        super(context);
    }

    @Override
    public View onCreateView(final Context context)
    {
        View main = LayoutInflater.from(context).inflate(R.layout.modern_theme, null);

        // Stored in a field because the update callbacks read the per-tab switches from it later.
        prefs = PreferenceManager.getDefaultSharedPreferences(context);

        TextView date = (TextView)main.findViewById(R.id.date);
        date.setText(LanguageHelper.getDateWritten(context));

        weatherNowView = (TextView)main.findViewById(R.id.weatherNow);
        weatherTodayView = (TextView)main.findViewById(R.id.weatherToday);
        alarmNameView = (TextView)main.findViewById(R.id.name);
        locationView = (TextView)main.findViewById(R.id.pos);

        TextView source = (TextView)main.findViewById(R.id.quelle);

        weatherTodayIcon = (ImageView)main.findViewById(R.id.weatherTodayImage);
        weatherNowIcon = (ImageView)main.findViewById(R.id.weatherNowImage);

        snoozeBtn = (SwipeButton)main.findViewById(R.id.snooze);

        snoozeBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

                // The tap is ignored while no alarm activity is attached.
                if(activity != null)
                    activity.snooze();
            }
        });

        SwipeButton offBtn = (SwipeButton)main.findViewById(R.id.off);
        offBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(activity != null)
                    activity.turnOff();
            }
        });

        TextView clock = (TextView)main.findViewById(R.id.clock);

        // TextClock exists from Android 4.2 on, so the view is only cast and formatted there. Both
        // the 12- and 24-hour formats get the same pattern, so the app's choice rather than the
        // system setting decides the display; 7:05 in the evening shows as "19:05" or "7:05 PM".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            TextClock tclock = (TextClock)clock;
            String newClockFormat = LanguageHelper.use24hFormat(context) ? "HH:mm" : "h:mm a";

            tclock.setFormat12Hour(newClockFormat);
            tclock.setFormat24Hour(newClockFormat);
        }


        // Each colour falls back to a fixed default when none has been stored. Tab and bar colours
        // go into fields for later use, and the rest are applied right away below.
        int modernButtonColor = prefs.getInt("modernButtonColor", Color.BLACK);
        int modernButtonOffColor = prefs.getInt("modernButtonOffColor", Color.BLACK);
        int modernDateColor = prefs.getInt("modernDateColor", Color.WHITE);
        int modernIconsColor = prefs.getInt("modernIconsColor", Color.WHITE);
        int modernTextColor = prefs.getInt("modernTextColor", Color.WHITE);
        int modernBackgroundColor = prefs.getInt("modernBackgroundColor", Var.DEFAULT_COLOR_BACKGROUND);
        int modernClockColor = prefs.getInt("modernClockColor", Color.WHITE);
        this.tabNormalBackgroundColor = prefs.getInt("modernTabDefaultColor", Var.DEFAULT_COLOR_DEFAULT_TAB);
        this.tabSelectedBackgroundColor = prefs.getInt("modernTabSelectedColor", Var.DEFAULT_COLOR_SELECTED_TAB);
        this.tabContentBackgroundColor = prefs.getInt("modernTabContentBackgroundColor", Var.DEFAULT_COLOR_TAB_CONTENT_BACKGROUND);
        this.tabContentTextColor = prefs.getInt("modernTabContentTextColor", Color.WHITE);
        this.tabNormalTextColor = prefs.getInt("modernTabTextColor", Color.WHITE);
        this.tabSelectedTextColor = prefs.getInt("modernSelectedTabTextColor", Color.WHITE);
        this.statusBarColor = prefs.getInt("modernStatusBarColor", Var.DEFAULT_COLOR_STATUS_BAR);
        this.navigationBarColor = prefs.getInt("modernNavigationBarColor", Var.DEFAULT_COLOR_NAVIGATION_BAR);


        snoozeBtn.setColor(modernButtonColor);
        offBtn.setColor(modernButtonOffColor);
        date.setTextColor(modernDateColor);
        // SRC_ATOP tints only the icon's opaque pixels and keeps its transparent areas.
        weatherNowIcon.setColorFilter(new PorterDuffColorFilter(modernIconsColor, PorterDuff.Mode.SRC_ATOP));
        weatherTodayIcon.setColorFilter(new PorterDuffColorFilter(modernIconsColor, PorterDuff.Mode.SRC_ATOP));
        weatherTodayView.setTextColor(modernTextColor);
        weatherNowView.setTextColor(modernTextColor);
        main.setBackgroundColor(modernBackgroundColor);
        clock.setTextColor(modernClockColor);
        source.setTextColor(modernTextColor);
        locationView.setTextColor(modernTextColor);
        // The alarm name uses the date colour, not the general text colour.
        alarmNameView.setTextColor(modernDateColor);

        tabHost = (TabHost)main.findViewById(R.id.tab_host);

        // The TabHost must be set up before any tab is added; the LocalActivityManager is built on
        // the inherited activity field.
        tabHost.setup(new LocalActivityManager(activity, false));
        tabHost.setOnTabChangedListener(this);

        // Tapping the source credit opens the weather provider's page in a browser through the
        // attached activity.
        source.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://darksky.net/poweredby/"));
                activity.startActivity(browserIntent);
            }
        });

        return main;
    }

    /**
     * Adds one tab whose tag and label are both labelId. The content factory runs when the TabHost
     * builds the tab's content: it recolours each element with the current tab text colour and
     * stacks their views vertically in a scroll view. Adding the tab is posted to the UI thread,
     * so background callers can use this method.
     */
    private void addTab(String labelId, final List<ContentElement> elements)
    {
        final TabHost.TabSpec tabSpec = tabHost.newTabSpec(labelId);
        tabSpec.setIndicator(labelId);
        tabSpec.setContent(new TabHost.TabContentFactory()
        {
            @Override
            public View createTabContent(final String tag)
            {
                ScrollView scrollView = new ScrollView(context);
                LinearLayout scrollLayout = new LinearLayout(context);
                scrollLayout.setOrientation(LinearLayout.VERTICAL);

                for (ContentElement element : elements)
                {
                    element.setTextColor(ModernTheme.this.tabContentTextColor);
                    scrollLayout.addView(element.getView(ModernTheme.this.context));
                }

                scrollView.addView(scrollLayout);
                scrollView.setBackgroundColor(ModernTheme.this.tabContentBackgroundColor);

                return scrollView;
            }
        });

        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // refreshTabsColor must follow addTab, because the new indicator does not yet have
                // the theme colours.
                tabHost.addTab(tabSpec);
                refreshTabsColor();
            }
        });

    }

    /**
     * Swipe gestures have no effect in this theme.
     */
    @Override
    protected void onSwipeGesture(float xStart, float yStart, float xEnd, float yEnd)
    {

    }

    /**
     * Called when there is a news to display
     *
     * @param titles       String Array with titles.
     * @param descriptions String Array with the description
     * @param sources      String Array with the sources.
     */
    @Override
    public void onNewsUpdate(String[] titles, String[] descriptions, String[] sources)
    {
        // Nothing is added for a missing or empty list, or when the news tab is switched off.
        // descriptions and sources are read at the same index as titles, so each needs at least as
        // many entries.
        if(titles == null || titles.length == 0)
            return;

        if(!prefs.getBoolean("modernThemeRSS", true))
            return;

        List<ContentElement> elements = new ArrayList<>(titles.length);
        for(int i = 0; i < titles.length; i++)
        {
            // The newsContainer format string is filled with item i's description and source to
            // form the body under its title.
            String text = activity.getString(R.string.newsContainer, descriptions[i], sources[i]);
            ContentElement element = new ContentElement(titles[i], text);

            elements.add(element);
        }
        addTab(context.getString(R.string.news), elements);
    }

    /**
     * Called with the calendar events to display.
     *
     * @param events An Array with the events
     */
    @Override
    public void onCalendarEventUpdate(CalendarEvent[] events)
    {
        // Nothing is added for a missing or empty array, or when the calendar tab is switched off.
        if(events == null || events.length == 0)
            return;

        if(!prefs.getBoolean("modernThemeCalendar", true))
            return;

        final List<ContentElement> contentElements = new ArrayList<>(events.length);

        for(CalendarEvent event : events)
        {
            String time;

            // All-day events get the full-time label as header. A timed event from 9:00 to 10:30
            // passes 9, 0, 10, 30 to build its range.
            if(event.isFullTime())
                time = context.getString(R.string.fulltime);
            else
                time = LanguageHelper.getTimeRange(context, event.getBeginTimeHour(), event.getBeginTimeMinute(), event.getEndTimeHour(), event.getEndTimeMinute());

            // For an all-day event this logs -1 for every time part.
            Log.d(TAG, "START " + event.getBeginTimeHour() + ":" + event.getBeginTimeMinute() + " ENDE " + event.getEndTimeHour() + ":" + event.getEndTimeMinute());
            String title = event.getTitle();
            // The time is the header and the event title is the body, the reverse of the news tab.
            ContentElement contentElement = new ContentElement(time, title);
            contentElements.add(contentElement);
        }

        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                addTab(context.getString(R.string.calendarEvents), contentElements);
            }
        });

    }

    /**
     * Called with the birthdays and other events of the contacts.
     *
     * @param titles Title of the events.
     * @param types  Contact event types aligned to the title array.
     * @param labels Custom labels of the events aligned to the title array.
     */
    @Override
    public void onContactBirthdayUpdate(String[] titles, Integer[] types, String[] labels)
    {
        // types and labels are read at the same index as titles and need at least as many entries.
        if(titles == null || titles.length == 0)
            return;

        // The tab is skipped when birthday display is switched off for this theme.
        if(!prefs.getBoolean("modernThemeBirthdays", true))
            return;

        List<ContentElement> elements = new ArrayList<>(titles.length);

        for(int i = 0; i < titles.length; i++)
        {
            String title = titles[i];
            // The contact event type and its custom label together decide the line shown under the
            // name.
            String eventKind = LanguageHelper.getEventKindString(context, types[i], labels[i]);

            ContentElement contentElement = new ContentElement(title, eventKind);
            elements.add(contentElement);
        }

        addTab(context.getString(R.string.events), elements);
    }

    /**
     * Returns the weather information
     *
     * @param tempNow       the current temperature
     * @param tempMin          the expected temperature - from
     * @param tempMax          the expected temperature - to
     * @param weatherCodeNow   Weather technical name for now
     * @param weatherCodeToday Weather technical name for today
     * @param descriptionNow   unused
     * @param descriptionToday unused
     * @param copyright        unused
     * @param unit          the temperature unit
     * @param location      the weather location
     */
    @Override
    public void onWeatherUpdate(final int tempNow, final int tempMin, final int tempMax, final String weatherCodeNow, final String weatherCodeToday, final String descriptionNow, final String descriptionToday, final String copyright, final String unit, final String location)
    {
        // Runs on the UI thread because the views are changed directly. With tempNow 21, tempMin 12
        // and tempMax 24, the texts read "21 " and "12 - 24 ", each followed by the unit symbol.
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Both temperature texts share the one unit symbol resolved from the unit name.
                String unitSign = UnitHelper.getUnitSymbol(unit);

                weatherNowView.setText(tempNow + " " + unitSign);
                weatherTodayView.setText(tempMin + " - " + tempMax + " " + unitSign);

                // The weather texts and icons are made visible only here, so until the first
                // weather update they stay as the layout defines them.
                weatherNowView.setVisibility(View.VISIBLE);
                weatherTodayView.setVisibility(View.VISIBLE);

                weatherNowIcon.setVisibility(View.VISIBLE);
                weatherTodayIcon.setVisibility(View.VISIBLE);

                locationView.setText(activity.getString(R.string.pos, location));

                // Any code the mapper does not list gets the sun icon.
                weatherNowIcon.setImageResource(getWeatherIcon(weatherCodeNow));
                weatherTodayIcon.setImageResource(getWeatherIcon(weatherCodeToday));
            }
        });
    }

    /**
     * Contains the tasks titles.
     *
     * @param tasks String Array with the tasks
     */
    @Override
    public void onTasksUpdate(String[] tasks)
    {
        // Nothing is added for a missing or empty array, or when the tasks tab is switched off.
        if(tasks == null || tasks.length == 0)
            return;

        if(!prefs.getBoolean("modernThemeTasks", true))
            return;

        List<ContentElement> elements = new ArrayList<>(tasks.length);

        for(String task : tasks)
        {
            // An empty body is passed, so each task appears only as a header line.
            ContentElement contentElement = new ContentElement(task, "");
            elements.add(contentElement);
        }

        addTab(context.getString(R.string.tasksAPI), elements);
    }

    /**
     * Called when the activity has started.
     *
     * @param activity      Active Activity
     * @param alarmName     The name of the alarm
     * @param userName      the user's name, handed on to ThemeHelper
     * @param snoozeEnabled true when the snooze button is enabled.
     */
    @Override
    public void onStart(AlarmActivity activity, final String alarmName, String userName, boolean snoozeEnabled)
    {
        // The parent class handles the arguments first; below, the name lookup uses the activity
        // argument while the window is reached through the inherited activity field.
        super.onStart(activity, alarmName, userName, snoozeEnabled);

        String displayedName = alarmName;

        // When no name is given, the generic alarm label is shown.
        if(alarmName == null)
            displayedName = activity.getString(R.string.alarm);

        alarmNameView.setText(displayedName);
        // Invisible keeps the snooze button's space in the layout.
        int visibility = View.INVISIBLE;

        if(snoozeEnabled)
            visibility = View.VISIBLE;

        snoozeBtn.setVisibility(visibility);

        // Window bar colours can only be set from Android 5.0 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            this.activity.getWindow().setNavigationBarColor(navigationBarColor);
            this.activity.getWindow().setStatusBarColor(statusBarColor);
        }

    }

    /**
     * Called when the activity has stopped.
     */
    @Override
    public void onStop()
    {
    }

    @Override
    public void onUserHasBirthday(boolean hasBirthday)
    {
    }

    /**
     * TabHost calls this on every selection change, since onCreateView registers this object as
     * the listener.
     */
    @Override
    public void onTabChanged(String tabId)
    {
        refreshTabsColor();
    }

    /**
     * Recolours every tab indicator. With three tabs and tab 1 selected, tab 1 gets the selected
     * background and text colours, and tabs 0 and 2 get the normal ones. The title lookup relies
     * on each indicator holding a TextView with the platform title id, as the text indicators set
     * through setIndicator(String) do.
     */
    private void refreshTabsColor()
    {
        int selectedTab = tabHost.getCurrentTab();

        TabWidget tabs = tabHost.getTabWidget();
        int tabCount = tabs.getTabCount();

        for(int i = 0; i < tabCount; i++)
        {
            View tabView = tabs.getChildTabViewAt(i);
            TextView title = (TextView)tabView.findViewById(android.R.id.title);

            int color = i == selectedTab ? tabSelectedBackgroundColor : tabNormalBackgroundColor;
            int textColor = i == selectedTab ? tabSelectedTextColor : tabNormalTextColor;

            tabView.setBackgroundColor(color);
            title.setTextColor(textColor);
        }
    }

    /**
     * Maps a weather code to one of four icons. The cloudy icon also covers wind and fog, and any
     * code not listed falls back to the sun icon.
     */
    private int getWeatherIcon(String forecast)
    {
        switch (forecast)
        {
            case "wind":
            case "fog":
            case "cloudy":
            case "partly-cloudy-day":
            case "partly-cloudy-night":
                return R.drawable.ic_cloudy;
            case "rain":
                return R.drawable.ic_rain;
            case "clear_day":
            case "clear_night":
                return R.drawable.ic_sun;
            case "snow":
            case "sleet":
                return R.drawable.ic_snow;
        }

        return R.drawable.ic_sun;
    }
}
