/*
 * Abstract base for the settings pages. On Lollipop and later, on screens below the large size
 * bucket, it puts a new toolbar at the top of the activity's layout, titles it from the subclass's
 * getTitle and makes its navigation icon act as back. It also offers a toast helper that posts to
 * the UI thread and a no-op permission handler that subclasses override.
 */
package com.cyrovik.wecker.fragments.settings;

import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;
import android.widget.Toolbar;

import com.cyrovik.wecker.R;

public abstract class SettingsFragment extends PreferenceFragment {
    /**
     * Posting through runOnUiThread means the toast is always shown on the main thread, whichever
     * thread calls this.
     */
    protected void showToast(final int resource) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getActivity(), resource, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // check device
                final int screenSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
                boolean tablet = screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE || screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE;

                if (!tablet) {
                    final View view = ((FrameLayout) getActivity().findViewById(android.R.id.content)).getChildAt(0);
                    final Toolbar bar = (Toolbar) LayoutInflater.from(getActivity()).inflate(R.layout.tool_bar, null, false);
                    // Any view with the toolbar id that is already present is removed before the
                    // new bar is added at index 0.
                    final View toolbarView = view.findViewById(R.id.toolbar);
                    if (toolbarView != null) {
                        ((LinearLayout) view).removeView(toolbarView);
                    }
                    ((LinearLayout) view).addView(bar, 0);

                    bar.setTitle(getTitle());

                    // Making the bar the action bar lets the home-as-up arrow show, and its click
                    // goes to onBackPressed.
                    getActivity().setActionBar(bar);
                    getActivity().getActionBar().setDisplayShowHomeEnabled(true);
                    getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);

                    bar.setNavigationOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            getActivity().onBackPressed();
                        }
                    });
                }
            }

        } catch (final Exception e) {
            // Any failure here, such as a content child that is not a LinearLayout, is printed,
            // and the page is shown without the toolbar.
            e.printStackTrace();
        }
    }

    /**
     * An empty default, so pages that request no permissions need not handle results.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, final String[] permissions, final int[] grantResults) {

    }

    /**
     * String resource id of the page title, used for the toolbar.
     */
    public abstract int getTitle();

}
