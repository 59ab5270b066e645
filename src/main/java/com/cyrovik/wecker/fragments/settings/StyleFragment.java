/*
 * Builds the appearance page, whose contents depend on the chosen theme. refreshTheme clears the
 * screen, adds the theme selector again and then adds the "modern" or "classic" preference set; it
 * runs at creation and after every theme change or color reset. The classic set offers a
 * background choice, and picking "own" opens an image chooser with request code 9. The picked
 * image's file path is stored under "HintergrundBild" once read access to external storage is
 * available. Until then, the result intent is kept for the permission result (code 27) and the
 * background shows as "none".
 */
package com.cyrovik.wecker.fragments.settings;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.widget.Toast;

import com.cyrovik.wecker.Log_;
import com.cyrovik.wecker.R;
import com.cyrovik.wecker.Var;
import com.cyrovik.wecker.preferences.expandable.AlarmToneView;

public class StyleFragment extends SettingsFragment {
    /**
     * Log tag used when the image URI is parsed and when storage permission is missing.
     */
    private static final String TAG = "SettingsAussehenFragment";
    private ListPreference themePreference;
    /**
     * Image-chooser result kept while READ_EXTERNAL_STORAGE is requested, then parsed in
     * onRequestPermissionsResult.
     */
    private Intent data;
    /**
     * Set only by classic(), so it is null on the modern theme; that is why the code that uses it
     * checks for null.
     */
    private ListPreference backgroundPreference;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read from the default shared preferences with "classic" as the fallback, so a first
        // start shows the classic set.
        final String theme = android.preference.PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("theme", "classic");
        refreshTheme(theme);
    }

    @SuppressWarnings("deprecation")
    private void init() {
        // init runs inside refreshTheme after removeAll, so the selector is added again each time
        // and the field refers to the new preference.
        addPreferencesFromResource(R.xml.style_preference);

        themePreference = (ListPreference) findPreference("theme");
        themePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(final Preference preference, final Object newValue) {
                save();
                final SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(getActivity());
                final SharedPreferences.Editor edit = prefs.edit();
                final String theme = (String) newValue;
                edit.putString("theme", theme);
                // Committed before refreshTheme, so the rebuilt list reads the new theme from
                // storage.
                edit.commit();
                refreshTheme(theme);
                return true;
            }
        });
    }

    /**
     * Any theme other than "modern", such as the default "classic", gets the classic set. The
     * summary uses themes[0] for modern and themes[1] otherwise, so the order of that array must
     * match.
     */
    private void refreshTheme(final String theme) {
        if (getPreferenceScreen() != null)
            getPreferenceScreen().removeAll();
        init();

        if (theme.equals("modern")) {
            themePreference.setSummary(getResources().getStringArray(R.array.themes)[0]);
            addPreferencesFromResource(R.xml.style_modern);
            modern();
        } else {
            themePreference.setSummary(getResources().getStringArray(R.array.themes)[1]);
            addPreferencesFromResource(R.xml.style_classic);
            classic();
        }
    }

    @SuppressWarnings("deprecation")
    private void classic() {

        backgroundPreference = (ListPreference) findPreference("backgroundType");

        // The summary starts from the stored value; later changes go through the listener below.
        refreshBackgroundSummary(backgroundPreference.getValue());

        backgroundPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(final Preference preference, final Object newValue) {

                final String value = (String) newValue;
                // Choosing "own" opens the chooser, and the summary shows the own-image label
                // straight away; onActivityResult sets it back to "none" if the pick is cancelled.
                if (value.equals("own")) {
                    startImageIntent();
                }
                refreshBackgroundSummary(value);
                return true;
            }
        });
    }

    @SuppressWarnings("deprecation")
    private void refreshBackgroundSummary(final String value) {
        final String summary;
        if (value.equals("none")) {
            summary = getString(R.string.noBackground);
        } else if (value.equals("weather")) {
            summary = getResources().getStringArray(R.array.backgrounds)[1];
        } else {
            summary = getResources().getStringArray(R.array.backgrounds)[2];
        }

        if (backgroundPreference != null) {
            backgroundPreference.setSummary(summary);
        }
    }

    @SuppressWarnings("deprecation")
    private void startImageIntent() {
        final Intent galleryIntent = new Intent();
        galleryIntent.setType("image/*");
        galleryIntent.setAction(Intent.ACTION_GET_CONTENT);
        // Request code 9 is the code that onActivityResult matches.
        startActivityForResult(Intent.createChooser(galleryIntent, "Select Image"), 9);
    }

    @SuppressWarnings("deprecation")
    private boolean getBoolean(final String key, final boolean defValue) {
        // Reads the default shared preferences, not a provider-prefixed store.
        final SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(getActivity());
        return prefs.getBoolean(key, defValue);
    }

    @SuppressWarnings("deprecation")
    private void putBoolean(final String key, final boolean value) {
        final SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(getActivity());
        final SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean(key, value);
        edit.commit();
    }

    private void save() {

    }

    @Override
    public void onPause() {
        super.onPause();
        save();
    }

    /**
     * Resets the list to "none" when the pick was cancelled or is waiting for permission; on the
     * modern theme the field is null and nothing happens.
     */
    private void resetBackground() {
        if (backgroundPreference != null) {
            backgroundPreference.setValue("none");
            refreshBackgroundSummary("none");
        }
    }

    /**
     * Gets the image url from the URI returned from the gallery application
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // A picked image with read access goes straight to parseData. A picked image without
        // access is saved, the permission is requested, and the background shows "none" until the
        // grant. A cancelled pick gives "none".
        if (requestCode == 9) {
            if (resultCode == Activity.RESULT_OK) {
                if (requestExternalStoragePermission()) {
                    parseData(data);
                    return;
                }
                this.data = data;
                resetBackground();
            } else {
                resetBackground();
            }
        }
    }

    @SuppressWarnings("deprecation")
    private void parseData(final Intent data) {
        final Uri uri = data.getData();

        Log_.d(TAG, "ImageUri:" + uri, getActivity());
        // AlarmToneView.getPath turns the content URI into a file path, and that path is what gets
        // stored.
        final String filePath = AlarmToneView.getPath(getActivity(), uri);

        final SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(getActivity());
        final SharedPreferences.Editor edit = prefs.edit();
        edit.putString("HintergrundBild", filePath);
        edit.commit();

        if (backgroundPreference != null) {
            // Setting "own" here also undoes the "none" that resetBackground set while the
            // permission request was pending.
            backgroundPreference.setValue("own");
        }
        refreshBackgroundSummary("own");
    }

    private boolean requestExternalStoragePermission() {
        // Below Marshmallow, read access is granted at install time, so true comes back at once.
        // Request code 9 * 3, which is 27, must match the check in onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && getActivity().checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 9 * 3);
            Log_.d(TAG, "No permission to read external storage", getActivity());
            return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // On a grant, parses the intent saved in onActivityResult; a denial only shows a toast and
        // leaves the background at "none".
        if (requestCode == 9 * 3) {
            for (int i = 0; i < permissions.length; i++) {
                final String permission = permissions[i];
                final int grantResult = grantResults[i];

                if (permission.equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    if (grantResult == PackageManager.PERMISSION_GRANTED) {
                        parseData(data);
                    } else {
                        Toast.makeText(getActivity(), R.string.playlistDenied, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

    private void modern() {
        // Reset theme
        final Preference resetTheme = findPreference("resetTheme");
        // Writes the default for each of the fifteen modern color keys and then rebuilds the page.
        // apply() updates the in-memory preferences at once, so the rebuilt color preferences
        // already show the defaults.
        resetTheme.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(final Preference preference) {
                final SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(getActivity());
                final SharedPreferences.Editor edit = prefs.edit();
                edit.putInt("modernClockColor", Var.DEFAULT_COLOR_CLOCK);
                edit.putInt("modernDateColor", Var.DEFAULT_COLOR_DATE);
                edit.putInt("modernButtonOffColor", Var.DEFAULT_COLOR_BUTTON);
                edit.putInt("modernButtonColor", Var.DEFAULT_COLOR_BUTTON);
                edit.putInt("modernBackgroundColor", Var.DEFAULT_COLOR_BACKGROUND);
                edit.putInt("modernIconsColor", Var.DEFAULT_COLOR_ICON);
                edit.putInt("modernTextColor", Var.DEFAULT_COLOR_TEXT);
                edit.putInt("modernStatusBarColor", Var.DEFAULT_COLOR_STATUS_BAR);
                edit.putInt("modernNavigationBarColor", Var.DEFAULT_COLOR_NAVIGATION_BAR);
                edit.putInt("modernTabDefaultColor", Var.DEFAULT_COLOR_DEFAULT_TAB);
                edit.putInt("modernTabSelectedColor", Var.DEFAULT_COLOR_SELECTED_TAB);
                edit.putInt("modernTabContentTextColor", Var.DEFAULT_COLOR_TAB_CONTENT_TEXT);
                edit.putInt("modernTabTextColor", Var.DEFAULT_COLOR_TAB_TEXT);
                edit.putInt("modernSelectedTabTextColor", Var.DEFAULT_COLOR_TAB_TEXT_SELECTED);
                edit.putInt("modernTabContentBackgroundColor", Var.DEFAULT_COLOR_TAB_CONTENT_BACKGROUND);
                edit.apply();
                refreshTheme("modern");
                return true;
            }
        });

        // disable kitkat and below
        final Preference statusBarColor = findPreference("modernStatusBarColor");
        final Preference navigationBarColor = findPreference("modernNavigationBarColor");
        // Status and navigation bar colors can be changed only from Lollipop on, so below it both
        // entries are greyed out and their summary says so.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            statusBarColor.setEnabled(false);
            navigationBarColor.setEnabled(false);
            statusBarColor.setSummary(R.string.minLollipop);
            navigationBarColor.setSummary(R.string.minLollipop);
        }
    }

    @Override
    public int getTitle() {
        // String resource that SettingsFragment uses as the toolbar title.
        return R.string.aussehen;
    }
}
