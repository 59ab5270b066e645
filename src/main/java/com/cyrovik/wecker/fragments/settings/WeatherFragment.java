/*
 * Shows the weather settings: choosing a location, deleting it and picking the unit.
 * PositionFinder runs the location search and reports back through finish, which stores the
 * position fields and refreshes the location summary. The location permission result is routed to
 * the finder. The delete action removes those stored fields so the summary falls back to the
 * unknown-position text.
 */
package com.cyrovik.wecker.fragments.settings;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;

import com.cyrovik.wecker.R;
import com.cyrovik.wecker.dataprovider.PositionFinder;
import com.cyrovik.wecker.dataprovider.WeatherLocation;
import com.cyrovik.wecker.dataprovider.listener.WeatherFinish;

public class WeatherFragment extends SettingsProviderFragment
		implements WeatherFinish {
	private PositionFinder finder;
	private Preference setLocationPreference;
	private ListPreference unitPreference;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.weather_preference);

		// The fragment is passed in as the WeatherFinish listener, so a found position arrives in
		// finish below.
		finder = new PositionFinder(this, getActivity(), getActivity(), this);
		setLocationPreference = findPreference("location");
		unitPreference = (ListPreference) findPreference(
				"PROVIDERweatherFull_weatherUnit");
		Preference deletePosPreference = findPreference("deletePos");

		setLocationPreference.setOnPreferenceClickListener(
				new Preference.OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {
						finder.findDlg();
						// Returning false leaves any further click handling to the framework.
						return false;
					}
				});

		deletePosPreference.setOnPreferenceClickListener(
				new Preference.OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {
						// Clears the chosen position, the place of the last forecast and that
						// forecast, and shows the "unknown position" summary again.
						removePref("PositionLon");
						removePref("PositionLat");
						removePref("Lon");
						removePref("Lat");
						removePref("weatherFile");
						removePref("WetterAreaName");
						removePref("WetterCountry");
						removePref("WetterRegion");
						removePref("WetterDisplayPositionText");
						refreshSummary();
						return false;
					}
				});


		unitPreference.setOnPreferenceChangeListener(
				new Preference.OnPreferenceChangeListener() {

					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						setUnitSummary((String) newValue);
						return true;
					}
				});
		// Fill both summaries once at creation; afterwards they change only through the listeners
		// and finish.
		refreshSummary();
		setUnitSummary(unitPreference.getValue());
	}

	/**
	 * Shows the stored position text in the location summary. A missing entry reads as "ERROR",
	 * and the second lookup then supplies the unknown-position string as its default.
	 */
	private void refreshSummary() {
		String displayPosText = this.getString("WetterDisplayPositionText", "ERROR");
		if (displayPosText.equals("ERROR"))
			displayPosText = this.getString("WetterDisplayPositionText", getString(R.string.posUnb));
		setLocationPreference
				.setSummary(getResources().getString(R.string.aktPos, displayPosText));
	}

	/**
	 * The value must be one of the preference's entry values. Its index picks the matching display
	 * entry for the summary.
	 */
	private void setUnitSummary(String value) {
		CharSequence[] entries = unitPreference.getEntries();
		int index = unitPreference.findIndexOfValue(value);
		unitPreference.setSummary(entries[index]);

	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults) {
		// request code of the location permission request
		if (requestCode == 856) {
			// Only the fine location result is used: granted starts the position search, denied
			// shows a toast.
			for (int i = 0; i < permissions.length; i++) {
				if (permissions[i].equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
					if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
						finder.findPositionWithUserInteraction();
					} else {
						showToast(R.string.noLocationPermission);
					}
				}
			}
		}
	}

	/**
	 * Stores the found position's coordinates and names under the keys the delete action removes,
	 * then refreshes the summary.
	 */
	@Override
	public void finish(WeatherLocation position) {
		this.putFloat("PositionLon", position.getLongitude());
		this.putFloat("PositionLat", position.getLatitude());
		this.putString("WetterAreaName", position.getAreaName());
		this.putString("WetterCountry", position.getCountry());
		this.putString("WetterDisplayPositionText", position.getDisplayText());
		refreshSummary();
	}

	@Override
	public String getKey() {
		// Key string that identifies this settings provider.
		return "weatherFull";
	}

	@Override
	public int getTitle() {
		return R.string.wetter;
	}
}
