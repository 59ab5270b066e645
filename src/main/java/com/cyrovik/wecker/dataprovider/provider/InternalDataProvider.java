/*
 * Base for data providers, giving each one settings under its own key prefix, error reporting and
 * the shared inputs taken from ProviderData. The constructor copies context, alarm, snooze count
 * and listener and builds a PreferenceManager. The get and put helpers prepend getGlobalPreKey to
 * every key, so subclasses use short names such as "Calendars" or "tasks". Subclasses supply the
 * DataProvider methods and isDefaultActivated.
 */
package com.cyrovik.wecker.dataprovider.provider;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.cyrovik.wecker.Log_;
import com.cyrovik.wecker.R;
import com.cyrovik.wecker.activity.SettingsActivity;
import com.cyrovik.wecker.alarm.Alarm;
import com.cyrovik.wecker.dataprovider.ProviderManager;
import com.cyrovik.wecker.dataprovider.listener.DataLoadFinishedListener;
import com.cyrovik.wecker.preferences.PreferenceManager;

import java.util.Set;

/**
 * Abstrakte Klasse für DataProvider
 * 
 * Bietet:
 * - Zugriff auf die Einstellungen des Providers
 * - Fehlerausgaben
 * 
 *
 */
public abstract class InternalDataProvider implements DataProvider
{
	
	private static final String TAG = "InternalDataProvider";
	protected Context context;
	/**
	 * Used by every get and put helper; the keys it sees are always in prefixed form.
	 */
	protected PreferenceManager preferenceManager;
	/**
	 * Subclasses call it when their load has ended so the caller can collect the results.
	 */
	protected DataLoadFinishedListener loadFinished;
	protected ProviderData providerData;
	
	/**
	 * The -1 here is replaced by the constructor with the value from ProviderData.
	 */
	protected int snoozeCount = -1;
	protected Alarm alarm;
	

	
	
	/** Gibt an, ob der DataProvider standardmäßig aktiviert ist */
	public abstract boolean isDefaultActivated();
	
	
	public InternalDataProvider(final ProviderData providerData, DataLoadFinishedListener loadFinished)
	{
		this.providerData = providerData;
		this.loadFinished = loadFinished;
		alarm = providerData.getAlarm();
		snoozeCount = providerData.getSnoozeCount();
		
		this.context = providerData.getContext();
		preferenceManager = new PreferenceManager(providerData.getContext());
	}

	
	
	/**
	 * Reads the setting stored under this provider's prefix plus key and returns defaultValue when
	 * none is stored; the other getters work the same way.
	 */
	public String getString(String key, String defaultValue) 
	{
		return preferenceManager.getString(getGlobalPreKey() + key, defaultValue);
	}

	public Set<String> getStringSet(String key, Set<String> defaultValue) 
	{
		return preferenceManager.getStringSet(getGlobalPreKey() + key, defaultValue);
	}
	
	
	public int getInt(String key, int defaultValue) 
	{
		return preferenceManager.getInt(getGlobalPreKey() + key, defaultValue);
	}
	
	
	public float getFloat(String key, float defaultValue)
	{
		return preferenceManager.getFloat(getGlobalPreKey() + key, defaultValue);
	}
	
	
	public boolean getBoolean(String key, boolean defaultValue) 
	{
		return preferenceManager.getBoolean(getGlobalPreKey() + key, defaultValue);
	}
	
	public long getLong(String key, long defaultValue) 
	{
		return preferenceManager.getLong(getGlobalPreKey() + key, defaultValue);
	}
	
	
	/**
	 * Each put writes under the prefixed key and then calls commit on the PreferenceManager.
	 */
	public void putString(String key, String value)
	{
		preferenceManager.setString(getGlobalPreKey() + key, value);
		preferenceManager.commit();
	}
	
	
	public void putStringSet(String key, Set<String> value)
	{
		preferenceManager.setStringSet(getGlobalPreKey() + key, value);
		preferenceManager.commit();
	}
	
	
	public void putBoolean(String key, boolean value) 
	{
		preferenceManager.setBoolean(getGlobalPreKey() + key, value);
		preferenceManager.commit();
	}
	
	
	public void putInt(String key, int value)
	{
		preferenceManager.setInt(getGlobalPreKey() + key, value);
		preferenceManager.commit();
	}
	
	
	public void putLong(String key, long value)
	{
		preferenceManager.setLong(getGlobalPreKey() + key, value);
		preferenceManager.commit();
	}
	
	
	public void putFloat(String key, float value)
	{
		preferenceManager.setFloat(getGlobalPreKey() + key, value);
		preferenceManager.commit();
	}
	
	
	/**
	 * Resolves a string resource, unlike getString(String, String), which reads a setting.
	 */
	protected String getString(int resId)
	{
		return context.getString(resId);
	}
	
	
	private String getGlobalPreKey()
	{
		// Calls the subclass's getKey, which also runs when a subclass constructor reads settings,
		// so getKey must not depend on subclass fields.
		return ProviderManager.getGlobalPreKey(getKey());
	}
	
	
	public void error(final String msg, String log)
	{
		// A toast can appear only when ProviderData holds an Activity; runOnUiThread lets error be
		// called from any thread. The log line is written either way.
		Activity act = providerData.getActivity();
		if(act != null)
			act.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					Toast.makeText(providerData.getContext(), msg, Toast.LENGTH_SHORT).show();

				}
			});

		log("FEHLER "+log);
	}

	public void error(final String log) {
		// Builds the default message from the display name and the localized error word.
		error(getDisplayName() + " " + providerData.getContext().getString(R.string.error), log);
	}

	protected void log(String text)
	{
		Log_.d(getKey(),"Provider: "+text, providerData.getContext());
	}


	public void error(int msgId, String log) {
		error(providerData.getContext().getString(msgId),log);
	}

	protected void openPreferences() {
		// Opens SettingsActivity with this provider's key in the "provider" extra.
		Intent settingsIntent = new Intent(providerData.getContext(), SettingsActivity.class);
		settingsIntent.putExtra("provider", getKey());
		providerData.getContext().startActivity(settingsIntent);
	}
}
