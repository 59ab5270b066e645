/*
 * Values are scoped by a key prefix built from an alarm id and a snooze id, and the alarm id's
 * sign picks both the pending Bundle and the backing store, so getBundleForAlarmId and
 * getSharedPreferencesForAlarmId must stay in step. Setters only write the pending Bundles, and
 * remove() queues keys in the removal sets. commit() applies removals and then puts to each store.
 * Reads check the pending Bundle, then the store, then wider scopes or the caller's default.
 * getBundle and setBundle flatten and restore the entire pending state as one Bundle.
 */
package com.cyrovik.wecker.preferences;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Buffers preference edits in memory until commit(). Global keys go to the default store; keys for
 * alarmId >= 0 go to the "com.cyrovik.alarms" file. Reads layer pending values over stored ones.
 */
public class PreferenceManager {

	private final static String TAG = "PreferenceManager";

	private Context context;
	/**
	 * Default store used by the global getters; commit looks the store up again instead of using
	 * this field.
	 */
	private SharedPreferences defaultPrefs;
	
	public PreferenceManager(Context context) {
		// All four buffers start empty, so nothing is pending until a setter or remove call runs.
		this.context = context;
		this.prefs = new Bundle();
		this.alarmPrefs = new Bundle();
		this.removePrefs = new HashSet<String>();
		this.removeAlarmPrefs = new HashSet<String>();
		defaultPrefs = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
	}
	
	/**
	 * prefs and removePrefs belong to the default store; alarmPrefs and removeAlarmPrefs belong to the
	 * alarm file.
	 */
	private Bundle prefs;
	private Bundle alarmPrefs;
	private Set removePrefs;
	private Set removeAlarmPrefs;
	
	/**
	 * The add prefixes are prepended to every key that getBundle flattens, while the remove
	 * prefixes are used as whole keys, each holding one String array.
	 */
	private final static String prePrefAddKey = "P1A#";
	private final static String prePrefAlarmAddKey = "PAA#";
	private final static String prefRemoveKey = "P1R#";
	private final static String prefAlarmRemoveKey = "PAR#";

	
	/**
	 * Example: pending global "volume"=5 becomes "P1A#volume"=5, and pending alarm key
	 * "Alarm3PREFvolume" becomes "PAA#Alarm3PREFvolume". Both removal arrays are always written,
	 * even when empty, so a later setBundle replaces the current removal sets.
	 */
	public Bundle getBundle() {
		Bundle bundle = new Bundle();
		addToBundle(prePrefAddKey, bundle, prefs);
		addToBundle(prePrefAlarmAddKey, bundle, alarmPrefs);
		addRemoveToBundle(prefRemoveKey, bundle, removePrefs);
		addRemoveToBundle(prefAlarmRemoveKey, bundle, removeAlarmPrefs);
		return bundle;
	}

	/**
	 * Prefixed add keys are stripped and merged into the existing pending Bundles, while each
	 * removal array replaces its set outright; keys with no known prefix are ignored.
	 */
	public void setBundle(Bundle bundle) {
		Iterator<String> iterator = bundle.keySet().iterator();
		while (iterator.hasNext()) {
			String nextKey = iterator.next();
			if (nextKey.startsWith(prePrefAddKey)) {
				String key = nextKey.substring(prePrefAddKey.length());
				Object value = bundle.get(nextKey);
				putToBundle(prefs, key, value);
			} else if (nextKey.startsWith(prePrefAlarmAddKey)) {
				String key = nextKey.substring(prePrefAlarmAddKey.length());
				Object value = bundle.get(nextKey);
				putToBundle(alarmPrefs, key, value);
			} else if (nextKey.equals(prefRemoveKey)) {
				// The value must be a String array, as getBundle writes it; arrayToSet cannot take
				// null.
				this.removePrefs = arrayToSet(bundle.getStringArray(nextKey));
			} else if (nextKey.equals(prefAlarmRemoveKey)) {
				this.removeAlarmPrefs = arrayToSet(bundle.getStringArray(nextKey));
			}
		}
	}
	
	/**
	 * Writes the default store and then the alarm file, each through its own editor with a
	 * synchronous commit, before emptying the buffers.
	 */
	public void commit() {
		SharedPreferences sp = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sp.edit();
		// Removals are queued before puts, so a key that was removed and then set again ends up
		// holding the new value.
		removePrefs(removePrefs, editor);
		commit(this.prefs, editor);
		editor.commit();

		SharedPreferences alarmSp = context.getSharedPreferences("com.cyrovik.alarms",
                Context.MODE_PRIVATE);
		editor = alarmSp.edit();
		removePrefs(removeAlarmPrefs, editor);
		commit(this.alarmPrefs, editor);
		editor.commit();

		
		// With the buffers empty, later reads fall through to the stored values.
		this.prefs.clear();
		this.removeAlarmPrefs.clear();
		this.alarmPrefs.clear();
		this.removePrefs.clear();
	}


	/**
	 * Copies one value by its runtime type; values of any other type are dropped without error.
	 */
	private static void putToBundle(Bundle bundle, String key, Object value) {
		if (value instanceof Boolean) {
			bundle.putBoolean(key, (Boolean) value);
		} else if (value instanceof Long) {
			bundle.putLong(key, (Long) value);
		} else if (value instanceof Float) {
			bundle.putFloat(key, (Float) value);
		} else if (value instanceof Integer) {
			bundle.putInt(key, (Integer) value);
		} else if (value instanceof String) {
			bundle.putString(key, (String) value);
		} else if (value instanceof String[]) {
			bundle.putStringArray(key, (String[]) value);
		}
	}

	/**
	 * The array goes under the bare prefix rather than prefix plus key, which is why setBundle
	 * matches these keys with equals and not startsWith.
	 */
	private static void addRemoveToBundle(String prefix, Bundle bundle, Set<String> set) {
		String[] array = set.toArray(new String[set.size()]);
		bundle.putStringArray(prefix, array);
	}
	
	/**
	 * Same type dispatch as putToBundle but with the section prefix prepended; unsupported types
	 * are skipped.
	 */
	private static void addToBundle(String prefix, Bundle bundle, Bundle prefs) {
		Iterator<String> iterator = prefs.keySet().iterator();
		while (iterator.hasNext()) {
			String key = iterator.next();
			Object value = prefs.get(key);
			String myKey = prefix + key;
			if (value instanceof Boolean) {
				bundle.putBoolean(myKey, (Boolean) value);
			} else if (value instanceof Long) {
				bundle.putLong(myKey, (Long) value);
			} else if (value instanceof Float) {
				bundle.putFloat(myKey, (Float) value);
			} else if (value instanceof Integer) {
				bundle.putInt(myKey, (Integer) value);
			} else if (value instanceof String) {
				bundle.putString(myKey, (String) value);
			} else if (value instanceof String[]) {
				bundle.putStringArray(myKey, (String[]) value);
			}
		}
	}

	private static void removePrefs(Set<String> keys, SharedPreferences.Editor editor) {
		Iterator<String> iterator = keys.iterator();
		while (iterator.hasNext()) {
			editor.remove(iterator.next());
		}
	}

	/**
	 * The lint suppression covers putStringSet, which needs a newer API level than the other
	 * Editor puts.
	 */
	@SuppressLint("NewApi")
	private static void commit(Bundle bundle, SharedPreferences.Editor editor) {
		Iterator<String> iterator = bundle.keySet().iterator();
		while (iterator.hasNext()) {
			String key = iterator.next();
			Object value = bundle.get(key);
			if (value instanceof Boolean) {
				editor.putBoolean(key, (Boolean) value);
			} else if (value instanceof Long) {
				editor.putLong(key, (Long) value);
			} else if (value instanceof Float) {
				editor.putFloat(key, (Float) value);
			} else if (value instanceof Integer) {
				editor.putInt(key, (Integer) value);
			} else if (value instanceof String) {
				editor.putString(key, (String) value);
			} else if (value instanceof String[]) {
				// Pending string sets live in the Bundle as String arrays and become string sets
				// only here; duplicate strings collapse.
				editor.putStringSet(key, arrayToSet((String[]) value));
			}
		}
	}

	/**
	 * Uses the alarm-only prefix ("Alarm3PREF" for alarm 3, "" when negative) and only drops a
	 * pending value; the stored value stays and nothing is added to a removal set.
	 */
	public void removePref(int alarmId, String prefKey) {
		Bundle bundle = getBundleForAlarmId(alarmId);
		String key = getPreKeyForAlarm(alarmId) + prefKey;
		bundle.remove(key);	
	}
	
	/**
	 * Queues every key under the alarm/snooze prefix, from both the store and the pending Bundle,
	 * plus the link key, which needs its own call because no prefix scan matches it. The trailing
	 * "PREF" keeps ids apart: "Alarm12PREF" does not start with "Alarm1PREF". With both ids
	 * negative the prefix is empty and every key of the default store is queued.
	 */
	public void removePrefs(int alarmId, int snoozeId) {
		String preKey = getPreKey(alarmId, snoozeId);
		SharedPreferences preferences = getSharedPreferencesForAlarmId(alarmId);
		// Copied into a new set so pending keys can be merged in and remove() can change the
		// pending Bundle while the loop runs.
		Set<String> keySet = new HashSet<String>(preferences.getAll().keySet());
		Bundle bundleForAlarmId = getBundleForAlarmId(alarmId);
		keySet.addAll(bundleForAlarmId.keySet());
		Iterator<String> iterator = keySet.iterator();
		while (iterator.hasNext()) {
			String key = iterator.next();
			if (key.startsWith(preKey)) {
				remove(alarmId, key);
			}
		}
		remove(alarmId, getKeyForLink(alarmId, snoozeId));
		
	}
	
	private String getPreKeyForAlarm(int alarmId) {
		if (alarmId >= 0) {
			return "Alarm" + alarmId + "PREF";
		} else {
			return "";
		}
	}
	/**
	 * Marks the link with -1 in the pending Bundle instead of deleting it, so the key still exists
	 * after commit.
	 */
	public void removeLink(int alarmId, int snoozeId) {
		getBundleForAlarmId(alarmId).putInt(getKeyForLink(alarmId, snoozeId), -1);
	}
	
	/**
	 * Copies every value under the source prefix to the same alarm fromAlarmId with snoozeId as
	 * target; the alarm id is not changed. Stored keys queued for removal are left out by
	 * getKeySet. Example: alarm 3, snooze 1 to snooze 2 writes "Alarm3SNOOZE1PREFvolume" as
	 * "Alarm3SNOOZE2PREFvolume".
	 */
	public void copyData(int fromAlarmId, int fromSnoozeId, int snoozeId) {
		String preKey = getPreKey(fromAlarmId, fromSnoozeId);
		Bundle bundleForAlarmId = getBundleForAlarmId(fromAlarmId);
		SharedPreferences preferences = getSharedPreferencesForAlarmId(fromAlarmId);
		Set<String> keySet = getKeySet(fromAlarmId, fromSnoozeId);
		Iterator<String> iterator = keySet.iterator();
		while (iterator.hasNext()) {
			String key = iterator.next();
			if (key.startsWith(preKey)) {
				String myKey = key.substring(preKey.length());
				Object value;
				// pending values take precedence over stored ones
				if (bundleForAlarmId.containsKey(key)) {
					value = bundleForAlarmId.get(key);
				} else {
					value = preferences.getAll().get(key);
				}
				if (value instanceof String) {
					setString(myKey, (String) value, fromAlarmId, snoozeId);
				} else if (value instanceof Boolean) {
					setBoolean(myKey, (Boolean) value, fromAlarmId, snoozeId);
				} else if (value instanceof Long) {
					setLong(myKey, (Long) value, fromAlarmId, snoozeId);
				} else if (value instanceof Float) {
					setFloat(myKey, (Float) value, fromAlarmId, snoozeId);
				} else if (value instanceof Integer) {
					setInt(myKey, (Integer) value, fromAlarmId, snoozeId);
				} else if (value instanceof String[]) {
					setStringSet(myKey, arrayToSet((String[]) value), fromAlarmId, snoozeId);
				} else if (value instanceof Set<?>) {
					// A stored string set is read again by its full key to get it as Set<String>.
					setStringSet(myKey, preferences.getStringSet(preKey + myKey, null), fromAlarmId, snoozeId);
				} else {
					// Any other type stops the copy here, and keys copied so far stay in the
					// pending Bundle.
					throw new IllegalStateException("Illegal type " + value.getClass() + " (" + value + ")");
				}
			}
		}
	}

	/**
	 * This choice must match getBundleForAlarmId, because commit writes alarmPrefs to this file.
	 */
	private SharedPreferences getSharedPreferencesForAlarmId(int alarmId) {
		if (alarmId >= 0) {
			return context.getSharedPreferences("com.cyrovik.alarms", Context.MODE_PRIVATE);
		} else {
			return android.preference.PreferenceManager.getDefaultSharedPreferences(context);
		}
	}

	/**
	 * Ids of 0 or more map to alarmPrefs, negative ids to prefs; commit writes each Bundle to the
	 * matching store.
	 */
	private Bundle getBundleForAlarmId(int alarmId) {
		return (alarmId >= 0) ? alarmPrefs : prefs;
	}

	/**
	 * For any non-empty prefix from getPreKey, link keys never start with it, so prefix scans in
	 * removePrefs and copyData skip them.
	 */
	private String getKeyForLink(int alarmId, int snoozeId) {
		if (alarmId >= 0) {
			return "AlarmLINK" + alarmId + "SNOOZE" + snoozeId;
		} else {
			return "SNOOZE" + snoozeId + "LINK";
		}		
	}
	
	/**
	 * Examples: (3,1) gives "Alarm3SNOOZE1PREF", (-1,1) gives "SNOOZE1PREF", (3,-1) gives
	 * "Alarm3PREF", and (-1,-1) gives "", so two negative ids address plain global keys.
	 */
	private String getPreKey(int alarmId, int snoozeId) {
		if (alarmId >= 0 && snoozeId >= 0) {
			return "Alarm" + alarmId + "SNOOZE" + snoozeId + "PREF";
		} else if (snoozeId >= 0) {
			return "SNOOZE" + snoozeId + "PREF";
		} else if (alarmId >= 0) {
			return "Alarm" + alarmId + "PREF";
		} else {
			return "";
		}
	}

	/**
	 * The stored value, or the caller's default when nothing is stored, becomes the fallback for
	 * the Bundle lookup, so a pending value wins.
	 */
	private boolean getBoolean(int alarmId, String key, boolean defaultValue) {
		boolean defValue = getSharedPreferencesForAlarmId(alarmId).getBoolean(key, defaultValue);
		return getBundleForAlarmId(alarmId).getBoolean(key, defValue);
	}

	private String getString(int alarmId, String key, String defaultValue) {
		String defValue = getSharedPreferencesForAlarmId(alarmId).getString(key, defaultValue);
		return  getBundleForAlarmId(alarmId).getString(key, defValue);
	}

	private long getLong(int alarmId, String key, long defaultValue) {
		long defValue = getSharedPreferencesForAlarmId(alarmId).getLong(key, defaultValue);
		return getBundleForAlarmId(alarmId).getLong(key, defValue);
	}

	private float getFloat(int alarmId, String key, float defaultValue) {
		float defValue = getSharedPreferencesForAlarmId(alarmId).getFloat(key, defaultValue);
		return getBundleForAlarmId(alarmId).getFloat(key, defValue);
	}

	private int getInt(int alarmId, String key, int defaultValue) {
		int defValue = getSharedPreferencesForAlarmId(alarmId).getInt(key, defaultValue);
		return getBundleForAlarmId(alarmId).getInt(key, defValue);
	}

	
	/**
	 * containsKey comes first because the Bundle holds string sets as arrays, which the store's
	 * getStringSet cannot see.
	 */
	private Set<String> getStringSet(int alarmId, String prefKey, Set<String> defaultValue) {
		Bundle bundleForAlarmId = getBundleForAlarmId(alarmId);
		SharedPreferences preferences = getSharedPreferencesForAlarmId(alarmId);
		if (bundleForAlarmId.containsKey(prefKey)) {
			return arrayToSet(bundleForAlarmId.getStringArray(prefKey));
		}
		return preferences.getStringSet(prefKey, defaultValue);
	}

	/**
	 * Pending keys are all taken; stored ones only if not queued for removal. The result set
	 * removes duplicates.
	 */
	private Set<String> getKeySet(int alarmId, int snoozeId) {
		String preKey = getPreKey(alarmId, snoozeId);
		Bundle bundleForAlarmId = getBundleForAlarmId(alarmId);
		Set<String> result = new HashSet<String>();
		Iterator<String> iterator = bundleForAlarmId.keySet().iterator();
		while (iterator.hasNext()) {
			String key = iterator.next();
			if (key.startsWith(preKey)) {
				result.add(key);
			}
		}
		SharedPreferences preferences = getSharedPreferencesForAlarmId(alarmId);
		Set<String> keySet = preferences.getAll().keySet();
		// stored keys already marked for removal are skipped
		Set<String> remove = (alarmId >= 0) ? this.removeAlarmPrefs : this.removePrefs;
		iterator = keySet.iterator();
		while (iterator.hasNext()) {
			String key = iterator.next();
			if (key.startsWith(preKey) && !remove.contains(key)) {
				result.add(key);
			}
		}
		return result;
	}
	
	/**
	 * Reads still return the stored value until commit runs, since only the pending value is
	 * discarded here.
	 */
	private void remove(int alarmId, String key) {
		Set<String> remove = (alarmId >= 0) ? this.removeAlarmPrefs : this.removePrefs;
		remove.add(key);
		getBundleForAlarmId(alarmId).remove(key);
	}
	
	/**
	 * Tries four scopes, narrowest first. For alarm 3, snooze 1 and key "vibrate":
	 * "Alarm3SNOOZE1PREFvibrate", then "Alarm3PREFvibrate", then "SNOOZE1PREFvibrate" in the
	 * default store, then "vibrate", then defaultValue. Each fallback is computed eagerly as an
	 * argument, so every scope is read on each call.
	 */
	public boolean getBoolean(String prefKey, boolean defaultValue, int alarmId, int snoozeId) {
		return getBoolean(alarmId, getPreKey(alarmId, snoozeId) + prefKey, getBooleanId(prefKey, defaultValue, alarmId, snoozeId));
	}
	
	/**
	 * Pending global value first, then the default store, then defaultValue.
	 */
	public boolean getBoolean(String prefKey, boolean defaultValue) {
		return prefs.getBoolean(prefKey, defaultPrefs.getBoolean(prefKey, defaultValue));
	}

	private boolean getBooleanId(String prefKey, boolean defaultValue, int alarmId, int snoozeId) {
		return getBoolean(alarmId, getPreKey(alarmId, -1) + prefKey, getBooleanSnooze(prefKey, defaultValue, snoozeId));
	}
	
	private boolean getBooleanSnooze(String prefKey, boolean defaultValue, int snoozeId) {
		return getBoolean(-1, getPreKey(-1, snoozeId) + prefKey, getBoolean(prefKey, defaultValue));
	}

	/**
	 * Global setters touch only the pending Bundle; nothing is stored until commit.
	 */
	public void setBoolean(String prefKey, boolean value) {
		this.prefs.putBoolean(prefKey, value);
	}
	
	public void setBoolean(String prefKey, boolean value, int alarmId, int snoozeId) {
		getBundleForAlarmId(alarmId).putBoolean(getPreKey(alarmId, snoozeId) + prefKey, value);
	}

	/**
	 * Unlike the boolean getter, only two scopes are tried: the alarm/snooze key, then the global
	 * key.
	 */
	public String getString(String prefKey, String defaultValue, int alarmId, int snoozeId) {
		return getString(alarmId, getPreKey(alarmId, snoozeId) + prefKey, getString(prefKey, defaultValue));
	}
	
	public String getString(String prefKey, String defaultValue) {
		return this.prefs.getString(prefKey, defaultPrefs.getString(prefKey, defaultValue));
	}

	private String getStringId(String prefKey, String defaultValue, int alarmId) {
		return getString(alarmId, getPreKey(alarmId, -1) + prefKey, defaultValue);
	}

	
	public void setString(String prefKey, String value) {
		this.prefs.putString(prefKey, value);
	}

	/**
	 * With both ids negative the key is the bare prefKey in prefs, the same slot
	 * setString(prefKey, value) writes.
	 */
	public void setString(String prefKey, String value, int alarmId, int snoozeId) {
		String key = getPreKey(alarmId, snoozeId) + prefKey;
		getBundleForAlarmId(alarmId).putString(key, value);
	}

	public Set<String> getStringSet(String prefKey, Set<String> defaultValue, int alarmId, int snoozeId) {
		return getStringSet(alarmId, getPreKey(alarmId, snoozeId) + prefKey, defaultValue);
	}

	public Set<String> getStringSet(String prefKey, Set<String> defaultValue) {
		if (this.prefs.containsKey(prefKey)) {
			return arrayToSet(this.prefs.getStringArray(prefKey));
		}
		return defaultPrefs.getStringSet(prefKey, defaultValue);
	}

	private Set<String> getStringSetId(String prefKey, Set<String> defaultValue, int alarmId, int snoozeId) {
		return getStringSet(alarmId, getPreKey(alarmId, -1) + prefKey, defaultValue);
	}
	
	/**
	 * The set is copied into a new array, so later changes to the caller's set are not seen.
	 */
	public void setStringSet(String prefKey, Set<String> values) {
		this.prefs.putStringArray(prefKey, values.toArray(new String[values.size()]));
	}
	
	public void setStringSet(String prefKey, Set<String> values, int alarmId, int snoozeId) {
		String key = getPreKey(alarmId, snoozeId) + prefKey;
		getBundleForAlarmId(alarmId).putStringArray(key, values.toArray(new String[values.size()]));
	}
	
	/**
	 * Same two-scope lookup as getString; getLong and getFloat follow it too.
	 */
	public int getInt(String prefKey, int defaultValue, int alarmId, int snoozeId) {
		return getInt(alarmId, getPreKey(alarmId, snoozeId) + prefKey, getInt(prefKey, defaultValue));
	}
	public int getInt(String prefKey, int defaultValue) {
		return this.prefs.getInt(prefKey, defaultPrefs.getInt(prefKey, defaultValue));
		
	}

	private int getIntId(String prefKey, int defaultValue, int alarmId) {
		return getInt(alarmId, getPreKey(alarmId, -1) + prefKey, defaultValue);
	}

	public void setInt(String prefKey, int value) {
		this.prefs.putInt(prefKey, value);
	}
	
	public void setInt(String prefKey, int value, int alarmId, int snoozeId) {
		getBundleForAlarmId(alarmId).putInt(getPreKey(alarmId, snoozeId) + prefKey, value);
	}
	
	public long getLong(String prefKey, long defaultValue, int alarmId, int snoozeId) {
		return getLong(alarmId, getPreKey(alarmId, snoozeId) + prefKey, getLong(prefKey, defaultValue));
	}
	
	public long getLong(String prefKey, long defaultValue) {
		return this.prefs.getLong(prefKey, defaultPrefs.getLong(prefKey, defaultValue));
	}

	public void setLong(String prefKey, long value) {
		this.prefs.putLong(prefKey, value);
	}

	private long getLongId(String prefKey, long defaultValue, int alarmId) {
		return getLong(alarmId, getPreKey(alarmId, -1) + prefKey, defaultValue);
	}
	
	public void setLong(String prefKey, long value, int alarmId, int snoozeId) {
		getBundleForAlarmId(alarmId).putLong(getPreKey(alarmId, snoozeId) + prefKey, value);
	}

	public float getFloat(String prefKey, float defaultValue, int alarmId, int snoozeId) {
		return(getFloat(alarmId, getPreKey(alarmId, snoozeId) + prefKey, getFloat(prefKey, defaultValue)));
	}

	public float getFloat(String prefKey, float defaultValue) {
		return this.prefs.getFloat(prefKey, defaultPrefs.getFloat(prefKey, defaultValue));
	}

	private float getFloatId(String prefKey, float defaultValue, int alarmId) {
		return getFloat(alarmId, getPreKey(alarmId, -1) + prefKey, defaultValue);
	}

	public void setFloat(String prefKey, float value) {
		this.prefs.putFloat(prefKey, value);
	}

	public void setFloat(String prefKey, float value, int alarmId, int snoozeId) {
		getBundleForAlarmId(alarmId).putFloat(getPreKey(alarmId, snoozeId) + prefKey, value);
	}

	/**
	 * Queues a global key for removal from the default store at commit.
	 */
	public void removePref(String preferenceKey) {
		remove(-1, preferenceKey);
	}

	/**
	 * Duplicate strings collapse into one entry.
	 */
	private static Set<String> arrayToSet(String[] array) {
		Set<String> result = new HashSet<String>();
		for (String string : array) {
			result.add(string);
		}
		return result;
	}

	/**
	 * The removal set is not consulted, so a stored key queued by remove() still counts until
	 * commit.
	 */
	public boolean exists(String prefKey, int alarmId, int snoozeId) {
		String preKey = getPreKey(alarmId, snoozeId);
		return getBundleForAlarmId(alarmId).containsKey(preKey + prefKey) ||
				getSharedPreferencesForAlarmId(alarmId).contains(preKey + prefKey);
	}

}
