package com.cyrovik.wecker.dataprovider.fragment;

import android.content.DialogInterface;

class SettingsKalenderFragment$5$1 implements DialogInterface.OnClickListener {

    SettingsKalenderFragment$5$1(SettingsKalenderFragment$5 outerClass) {
        outerListener = outerClass;
    }

    final SettingsKalenderFragment$5 outerListener;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // which indexes calNames and calIds. Both were built in the same order, so the stored name
        // and id belong to the same calendar.
        outerListener.fragment.writeString("FeiertagName", outerListener.calNames[which]);
        outerListener.fragment.writeInt("FeiertagId", outerListener.calIds[which]);
        outerListener.fragment.updateHolidayLabel();
    }
}
