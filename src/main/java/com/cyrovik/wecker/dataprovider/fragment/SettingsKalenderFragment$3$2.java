package com.cyrovik.wecker.dataprovider.fragment;

import android.content.DialogInterface;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

class SettingsKalenderFragment$3$2 implements DialogInterface.OnClickListener {

    SettingsKalenderFragment$3$2(SettingsKalenderFragment$3 outerClass, boolean [] states, List ids) {
        outerListener = outerClass;
        checkedStates = states;
        fids = ids;
    }

    final SettingsKalenderFragment$3 outerListener;
    final boolean [] checkedStates;
    final List fids;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Rebuilds the whole selection. Unchecked calendars are dropped. If nothing is checked, an
        // empty set is stored, which preselects none next time, unlike a missing set.
        Set<String> selected = new HashSet<>();
        for (int i = 0; i < checkedStates.length; i++) {
            if (checkedStates[i]) {
                selected.add(String.valueOf(fids.get(i)));
            }
        }
        outerListener.fragment.writeStringSet("Calendars", selected);
    }
}
