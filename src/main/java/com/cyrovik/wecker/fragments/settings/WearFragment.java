/*
 * Shows the wearable settings from R.xml.wear_preference and calls SettingsSync.sync whenever the
 * "WearVibrator" preference changes.
 */
package com.cyrovik.wecker.fragments.settings;

import android.os.Bundle;
import android.preference.Preference;

import com.cyrovik.wecker.R;
import com.cyrovik.wecker.service.SettingsSync;

public class WearFragment extends SettingsFragment {


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.wear_preference);
		Preference vibratorPref = findPreference("WearVibrator");
		vibratorPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				SettingsSync.sync(getActivity());
				// Returning true lets the preference store the new value.
				return true;
			}
		});
	}

	@Override
	public int getTitle() {
		return R.string.wearBeta;
	}
	
	
}
