/*
 * Registry of the data providers and of the per-alarm rules deciding whether each one is read
 * aloud. Every getAllProviders call builds a fresh set of five providers that share one
 * ProviderData and one listener, so callers never share instances. The reading checks query
 * preferences scoped by alarm id and punkt, using id -1 when no alarm is given.
 */
package com.cyrovik.wecker.dataprovider;

import android.content.Context;

import com.cyrovik.wecker.Var;
import com.cyrovik.wecker.alarm.Alarm;
import com.cyrovik.wecker.dataprovider.listener.DataLoadFinishedListener;
import com.cyrovik.wecker.dataprovider.provider.BirthdayProvider;
import com.cyrovik.wecker.dataprovider.provider.CalendarProvider;
import com.cyrovik.wecker.dataprovider.provider.DataProvider;
import com.cyrovik.wecker.dataprovider.provider.ProviderData;
import com.cyrovik.wecker.dataprovider.provider.RSSProvider;
import com.cyrovik.wecker.dataprovider.provider.TasksAPIProvider;
import com.cyrovik.wecker.dataprovider.provider.WeatherProvider;
import com.cyrovik.wecker.preferences.PreferenceManager;

import java.util.Iterator;

public class ProviderManager {

    /**
     * Callers iterate in this order, and every provider gets the same listener, which may be null.
     */
    public static DataProvider[] getAllProviders(
            final DataLoadFinishedListener listener, ProviderData providerData) {
        return new DataProvider[]{
                new BirthdayProvider(providerData, listener),
                new CalendarProvider(providerData, listener),
                new WeatherProvider(providerData, listener),
                new TasksAPIProvider(providerData, listener),
                new RSSProvider(providerData, listener)

        };
    }

    /**
     * Passes a null listener, so these providers report loads to no one.
     */
    public static DataProvider[] getAllProviders(final Context context) {
        return getAllProviders(context, null);
    }

    public static DataProvider[] getAllProviders(final Context context, final DataLoadFinishedListener listener) {
        ProviderData providerData = new ProviderData(context, Var.getSprache(context));
        return getAllProviders(listener, providerData);
    }

    /**
     * Matches the fully qualified class name, for example
     * com.cyrovik.wecker.dataprovider.provider.WeatherProvider. It builds all five providers to
     * find one and returns null for an unknown name.
     */
    public static DataProvider getProviderByName(String name, Context context) {

        DataProvider[] allProviders = getAllProviders(context);
        for (DataProvider dataProvider : allProviders) {
            if (dataProvider.getClass().getCanonicalName().equals(name))
                return dataProvider;
        }

        return null;
    }

    /**
     * Prefix for a provider's preference keys: key K gives PROVIDERK_.
     */
    public static String getGlobalPreKey(String key) {
        return "PROVIDER" + key + "_";
    }

    /**
     * A null alarm maps to id -1 for the preference lookups.
     */
    public static boolean isProviderReadingEnabled(DataProvider dataProvider, Context context, Alarm alarm, int punkt) {
        return isProviderReadingEnabled(dataProvider, context, (alarm != null ? alarm.getAlarmId() : -1), punkt);
    }

    public static boolean isProviderReadingOnListEnabled(DataProvider dataProvider, Context context, Alarm alarm, int punkt) {
        return isProviderReadingOnListEnabled(dataProvider, context, (alarm != null ? alarm.getAlarmId() : -1), punkt);
    }

    /**
     * When the announcement type is the user's own text, a provider is read if the text names its
     * key or any key-pair key between percent signs, such as %K% for key K, and that match returns
     * true without checking the list switch. Without such a match, the text must contain
     * %defaultText% before the list switch is consulted. For any other announcement type, only the
     * list switch decides.
     */
    public static boolean isProviderReadingEnabled(DataProvider dataProvider, Context context, int alarmId, int punkt) {

        PreferenceManager preferenceManager = new PreferenceManager(context);
        boolean enabled = true;
        if (preferenceManager.getInt("AnsageArt", Var.DEFAULT_ANSAGE_ART, alarmId, punkt) == Var.ENUM_OWN_ANSAGE) {
            //find key in ansage

            String ansage = preferenceManager.getString("Ansage", "", alarmId, punkt);

            if (ansage.contains("%" + dataProvider.getKey() + "%"))
                return true;

            if (dataProvider.getKeyPairs() != null) {
                // Raw iterator; each key is joined into the placeholder through its string form.
                Iterator iterator = dataProvider.getKeyPairs().keySet().iterator();
                while (iterator.hasNext()) {
                    if (ansage.contains("%" + iterator.next() + "%")) {
                        return true;
                    }
                }
            }

            // Own text without a matching placeholder counts only when it holds %defaultText%, and
            // the list switch below must still allow it.
            enabled = ansage.contains("%defaultText%");
        }

        if (enabled && isProviderReadingOnListEnabled(dataProvider, context, alarmId, punkt)) {
            return true;
        }

        return false;
    }

    /**
     * Boolean keyed as provider plus the class name plus read, scoped to the alarm and punkt, with
     * default true, so a provider is read unless switched off.
     */
    public static boolean isProviderReadingOnListEnabled(DataProvider dataProvider, Context context, int alarmId, int punkt) {
        PreferenceManager preferenceManager = new PreferenceManager(context);
        return preferenceManager.getBoolean("provider" + dataProvider.getClass().getCanonicalName()
                + "read", true, alarmId, punkt);
    }
}
