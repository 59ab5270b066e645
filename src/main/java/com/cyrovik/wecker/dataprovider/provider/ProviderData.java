/*
 * Holds the inputs handed to every provider: the context, the Activity when that context is one,
 * and alarm, language, snooze count and talk kind. Values are set in a constructor and only read
 * afterwards.
 */
package com.cyrovik.wecker.dataprovider.provider;

import android.app.Activity;
import android.content.Context;

import com.cyrovik.wecker.alarm.Alarm;

/**
 * Carries what a provider needs: context, optional activity and alarm, language, snooze count and
 * talk kind.
 */
public class ProviderData {

    private Context context;
    /**
     * Null unless the context passed in is an Activity; InternalDataProvider.error shows a toast
     * only when it is set.
     */
    private Activity activity;
    private Alarm alarm;
    private int snoozeCount;
    private String language;
    private int talkKind;

    public ProviderData(Context context, Alarm alarm, String language, int snoozeCount, int talkKind) {
        this.context = context;
        if(context instanceof Activity)
            activity = (Activity) context;
        this.alarm = alarm;
        this.language = language;
        this.snoozeCount = snoozeCount;
        this.talkKind = talkKind;
    }

    /**
     * With this constructor, alarm is null and snoozeCount and talkKind are 0.
     */
    public ProviderData(Context context, String language)
    {
        // The same Activity check as the full constructor, so error reporting behaves alike for
        // both.
        this.context = context;
        if(context instanceof Activity)
            activity = (Activity) context;
        this.language = language;
    }

    public int getSnoozeCount() {
        return snoozeCount;
    }

    public String getLanguage() {
        return language;
    }

    public Context getContext() {
        return context;
    }

    public Activity getActivity() {
        return activity;
    }

    public Alarm getAlarm() {
        return alarm;
    }

    public int getTalkKind() {
        return talkKind;
    }
}
