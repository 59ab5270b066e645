package com.cyrovik.wecker.dataprovider.fragment;

import android.content.DialogInterface;

class SettingsKalenderFragment$3$1 implements DialogInterface.OnMultiChoiceClickListener {

    SettingsKalenderFragment$3$1(SettingsKalenderFragment$3 outerClass, boolean [] states) {
        outerListener = outerClass;
        checkedStates = states;
    }

    final SettingsKalenderFragment$3 outerListener;
    final boolean [] checkedStates;

    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        // which follows the order of the ids list, so checkedStates stays aligned with the
        // calendar ids saved on OK.
        checkedStates[which] = isChecked;
    }
}
