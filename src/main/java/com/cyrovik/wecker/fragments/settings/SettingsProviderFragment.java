/*
 * Base for pages that hold a data provider's settings. Its typed getters and setters prefix every
 * key with ProviderManager.getGlobalPreKey(getKey()) before reaching the app's own
 * PreferenceManager, so each provider's values stay apart. Each put or remove commits at once. The
 * store is built from getActivity() on first use, so the first access must come after the fragment
 * is attached.
 */
package com.cyrovik.wecker.fragments.settings;

import com.cyrovik.wecker.dataprovider.ProviderManager;
import com.cyrovik.wecker.preferences.PreferenceManager;

import java.util.Set;

public abstract class SettingsProviderFragment extends SettingsFragment {

    /**
     * The app's own com.cyrovik.wecker.preferences.PreferenceManager, not the android.preference
     * one that the base class returns from getPreferenceManager.
     */
    private PreferenceManager preferenceManager;

    /**
     * Created on the first call and reused after that.
     */
    private PreferenceManager getMyPreferenceManager() {
        if(preferenceManager == null)
            preferenceManager = new PreferenceManager(getActivity());

        return preferenceManager;
    }

    /**
     * Overloads Fragment.getString(int) by its parameter types; key is the unprefixed name within
     * this provider.
     */
    public String getString(final String key, final String def) {
        return getMyPreferenceManager().getString(getGlobalPreKey() + key, def);
    }

    public Set<String> getStringSet(final String key, final Set<String> def) {
        return getMyPreferenceManager().getStringSet(getGlobalPreKey() + key, def);
    }

    public int getInt(final String key, final int def) {
        return getMyPreferenceManager().getInt(getGlobalPreKey() + key, def);
    }

    public float getFloat(final String key, final float def) {
        return getMyPreferenceManager().getFloat(getGlobalPreKey() + key, def);
    }

    public boolean getBoolean(final String key, final boolean def) {
        return getMyPreferenceManager().getBoolean(getGlobalPreKey() + key, def);
    }

    public long getLong(final String key, final long def) {
        return getMyPreferenceManager().getLong(getGlobalPreKey() + key, def);
    }

    public void putString(final String key, final String value) {
        getMyPreferenceManager().setString(getGlobalPreKey() + key, value);
        // Each put commits on its own, so several puts in a row cause several separate commits.
        getMyPreferenceManager().commit();
    }

    public void putStringSet(final String key, final Set<String> value) {
        getMyPreferenceManager().setStringSet(getGlobalPreKey() + key, value);
        getMyPreferenceManager().commit();
    }

    public void putBoolean(final String key, final boolean value) {
        getMyPreferenceManager().setBoolean(getGlobalPreKey() + key, value);
        getMyPreferenceManager().commit();
    }

    public void putFloat(final String key, final float value) {
        getMyPreferenceManager().setFloat(getGlobalPreKey() + key, value);
        getMyPreferenceManager().commit();
    }

    public void putInt(final String key, final int value) {
        getMyPreferenceManager().setInt(getGlobalPreKey() + key, value);
        getMyPreferenceManager().commit();
    }

    public void putLong(final String key, final long value) {
        getMyPreferenceManager().setLong(getGlobalPreKey() + key, value);
        getMyPreferenceManager().commit();
    }

    public void removePref(final String key) {
        getMyPreferenceManager().removePref(getGlobalPreKey() + key);
        getMyPreferenceManager().commit();
    }

    /**
     * Recomputed from getKey on every call.
     */
    private String getGlobalPreKey() {
        return ProviderManager.getGlobalPreKey(getKey());
    }

    /**
     * Provider key; RSSFragment, for example, returns "rss".
     */
    public abstract String getKey();
}
