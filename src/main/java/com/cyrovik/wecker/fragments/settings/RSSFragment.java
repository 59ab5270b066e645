/*
 * Shows the RSS feed address as its own summary and updates it while the user edits it; the "rss"
 * key places this page's values in that provider's preference namespace through
 * SettingsProviderFragment.
 */
package com.cyrovik.wecker.fragments.settings;

import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;

import com.cyrovik.wecker.R;

public class RSSFragment extends SettingsProviderFragment {

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.rss_preference);

        final EditTextPreference rssAddress = (EditTextPreference) findPreference("PROVIDERrss_RssAdresse");
        rssAddress.setSummary(rssAddress.getText());
        rssAddress.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(final Preference preference, final Object newValue) {
                rssAddress.setSummary((String) newValue);
                return true;
            }
        });
    }

    @Override
    public String getKey() {
        // Passed to ProviderManager.getGlobalPreKey to build the prefix for every get and put on
        // this page.
        return "rss";
    }

    @Override
    public int getTitle() {
        return R.string.rss;
    }
}
