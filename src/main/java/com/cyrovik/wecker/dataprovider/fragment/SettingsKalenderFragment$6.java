package com.cyrovik.wecker.dataprovider.fragment;

import android.content.DialogInterface;

class SettingsKalenderFragment$6 implements DialogInterface.OnClickListener {

    SettingsKalenderFragment$6(SettingsKalenderFragment outerClass) {
        this.outerFragment = outerClass;
    }

    final SettingsKalenderFragment outerFragment;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Reachable only from the found dialog, so calendarName and calendarId hold the last
        // match, not the -1 and "ER" defaults.
        outerFragment.writeString("FeiertagName", outerFragment.calendarName);
        outerFragment.writeInt("FeiertagId", (int)outerFragment.calendarId);
        outerFragment.updateHolidayLabel();

    }
}
