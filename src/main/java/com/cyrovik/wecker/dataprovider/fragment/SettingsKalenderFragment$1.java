package com.cyrovik.wecker.dataprovider.fragment;

import android.view.View;

/**
 * Holiday detection button. It queries calendars and shows the detection dialog.
 */
class SettingsKalenderFragment$1 implements View.OnClickListener {

    SettingsKalenderFragment$1(SettingsKalenderFragment outerClass) {
        outerFragment = outerClass;
    }

    final SettingsKalenderFragment outerFragment;

    @Override
    public void onClick(View v) {
        outerFragment.detectHolidays();
    }
}
