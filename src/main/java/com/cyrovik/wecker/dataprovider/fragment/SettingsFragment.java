/*
 * Base for provider settings screens that keep their values in AlarmPrefs. Every key gets a prefix
 * from ProviderManager.getSettingsPrefix, built from the name a subclass returns from
 * getSettingsName. Each read and write method adds that prefix and forwards to the matching
 * AlarmPrefs call, so a subclass passes only its short key.
 */
package com.cyrovik.wecker.dataprovider.fragment;

import com.cyrovik.wecker.AlarmPrefs;
import com.cyrovik.wecker.BaseFragment;
import com.cyrovik.wecker.dataprovider.ProviderManager;

import java.util.Set;

public abstract class SettingsFragment extends BaseFragment {
	public abstract String getSettingsName();

	private AlarmPrefs prefs;

	/**
	 * Created lazily on first use from getContext, so reads and writes need the fragment to be
	 * attached by then; the instance is reused afterwards.
	 */
	private AlarmPrefs getPrefs() {
		if(prefs == null) {
			prefs = new AlarmPrefs(getContext());
		}
		return prefs;
	}

	public String readString(String key, String defaultValue) {
		return getPrefs().getString(getKeyPrefix() + key, defaultValue);
	}
	public Set<String> readStringSet(String key, Set<String> defaultValue) {
		return getPrefs().getStringSet(getKeyPrefix() + key, defaultValue);
	}
	public int readInt(String key, int defaultValue) {
		return getPrefs().getInt(getKeyPrefix() + key, defaultValue);
	}
	public boolean readBoolean(String key, boolean defaultValue) {
		return getPrefs().getBoolean(getKeyPrefix() + key, defaultValue);
	}

	public void writeString(String key, String value) {
		getPrefs().putString(getKeyPrefix() + key, value);
	}
	public void writeStringSet(String key, Set<String> value) {
		getPrefs().putStringSet(getKeyPrefix() + key, value);
	}
	public void writeBoolean(String key, boolean value) {
		getPrefs().putBoolean(getKeyPrefix() + key, value);
	}
	public void writeFloat(String key, float value) {
		getPrefs().putFloat(getKeyPrefix() + key, value);
	}
	public void writeInt(String key, int value) {
		getPrefs().putInt(getKeyPrefix() + key, value);
	}
	public void writeLong(String key, long value) {
		getPrefs().putLong(getKeyPrefix() + key, value);
	}
	public void removeValue(String key) {
		getPrefs().remove(getKeyPrefix() + key);
	}

	/**
	 * Recomputed on every call from getSettingsName, which the subclasses shown return as a
	 * constant such as calendar or rss.
	 */
	private String getKeyPrefix() {
		return ProviderManager.getSettingsPrefix(getSettingsName());
	}


}
