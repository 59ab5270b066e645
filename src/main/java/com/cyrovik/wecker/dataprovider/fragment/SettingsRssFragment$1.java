package com.cyrovik.wecker.dataprovider.fragment;

import android.widget.Toast;

import com.cyrovik.wecker.R;

class SettingsRssFragment$1 implements Runnable {

    SettingsRssFragment$1(SettingsRssFragment outerClass) {
        outerFragment = outerClass;
    }

    final SettingsRssFragment outerFragment;

    @Override
    public void run() {
        // Shows a short notice that the entered item count could not be read.
        Toast.makeText(outerFragment.getActivity(), outerFragment.getResources().getString(R.string.ie), Toast.LENGTH_SHORT).show();
    }
}
