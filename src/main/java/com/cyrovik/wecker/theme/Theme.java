/*
 * Callback contract between AlarmActivity and an alarm screen theme: creating its view, start and
 * stop, raw touch input, and data updates for birthdays, news, calendar events, weather and tasks.
 */
package com.cyrovik.wecker.theme;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import com.cyrovik.wecker.activity.AlarmActivity;

public interface Theme {
    View onCreateView(Context c);
    void onUserHasBirthday(boolean hasBirthday);
    void onContactBirthdayUpdate(String[] names, Integer[] types, String[] labels);
    void onNewsUpdate(String[] titles, String[] descriptions, String[] copyright);
    void onCalendarEventUpdate(CalendarEvent[] events);
    void onWeatherUpdate(int tempNow, int tempMin, int tempMax, String weatherCodeNow, String weatherCodeToday, String descriptionNow, String descriptionToday, String copyright, String unit, String location);
    void onTasksUpdate(String[] tasks);
    void onStart(AlarmActivity activity, String alarmName, String userName, boolean canSnooze);
    void onStop();
    void onTouchEvent(MotionEvent event);
}
