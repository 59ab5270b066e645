/*
 * Preference screen built from the headers in R.xml.preference_header, shown in the app's chosen
 * locale. On API 21 and above it also gets an inflated toolbar whose navigation button goes back.
 * When the launching intent carries a "provider" extra, onCreate finds the header whose fragment
 * is a SettingsProviderFragment with that key and has PreferenceActivity open that fragment
 * directly. isValidFragment accepts only fragments named by those same headers.
 */
package com.cyrovik.wecker.activity;

import android.app.ActionBar;
import android.app.Fragment;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toolbar;

import com.cyrovik.wecker.ContextWrapper;
import com.cyrovik.wecker.MyApplication;
import com.cyrovik.wecker.R;
import com.cyrovik.wecker.Var;
import com.cyrovik.wecker.fragments.settings.SettingsProviderFragment;

import java.util.ArrayList;
import java.util.List;

public class SettingsActivity extends PreferenceActivity {

    @Override
    public void onCreate(Bundle saved) {
        // A provider's settings link (InternalDataProvider.openPreferences) names the provider;
        // its page opens at once.
        final String provider = getIntent().getStringExtra("provider");
        // Must run before super.onCreate, because PreferenceActivity reads EXTRA_SHOW_FRAGMENT
        // from the intent while creating itself.
        if (provider != null) {
            final List<Header> headers = new ArrayList<>();
            onBuildHeaders(headers);
            for (final Header header : headers) {
                // Each header's fragment is instantiated only to read its key; these instances are
                // discarded afterwards.
                final Fragment page = Fragment.instantiate(this, header.fragment);
                if (page instanceof SettingsProviderFragment && provider.equals(((SettingsProviderFragment) page).getKey())) {
                    // If several headers match, the last one wins; with no match the normal header
                    // list is shown.
                    getIntent().putExtra(EXTRA_SHOW_FRAGMENT, header.fragment);
                }
            }
        }
        super.onCreate(saved);
        // Any failure while adding the toolbar is printed and swallowed, leaving the screen
        // without a toolbar.
        try {
            final Toolbar bar = (Toolbar) LayoutInflater.from(this).inflate(R.layout.tool_bar, null, false);
            final FrameLayout frame = (FrameLayout) findViewById(android.R.id.content);
            // The content frame's first child is taken as the root of PreferenceActivity's layout;
            // on API 21 and above it is cast to LinearLayout, and a failed cast ends in the catch
            // below.
            final View child = frame.getChildAt(0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // insert the toolbar above the preference list
                ((LinearLayout) child).addView(bar, 0);
                // Setting the toolbar as the action bar lets getActionBar return it for the calls
                // below.
                setActionBar(bar);

                ActionBar actionBar = getActionBar();
                actionBar.setDisplayShowHomeEnabled(true);
                actionBar.setDisplayHomeAsUpEnabled(true);

                bar.setNavigationOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // The up arrow acts like the back key instead of navigating to a parent
                        // activity.
                        onBackPressed();
                    }
                });
                bar.setTitle(R.string.einstellungen);

            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBuildHeaders(List<Header> target) {
        // Both onCreate and isValidFragment rebuild the header list through this method, so this
        // XML alone decides which fragments can be opened.
        loadHeadersFromResource(R.xml.preference_header, target);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ContextWrapper.wrap(newBase, Var.getLocaleFromString(MyApplication.language)));
    }

    @Override
    public boolean isValidFragment(String fragmentName) {
        final List<Header> headers = new ArrayList<>();
        onBuildHeaders(headers);
        for (final Header header : headers) {
            if (header.fragment != null && header.fragment.equals(fragmentName)) {
                return true;
            }
        }
        return false;
    }


}
