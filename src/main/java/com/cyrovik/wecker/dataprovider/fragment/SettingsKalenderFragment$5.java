package com.cyrovik.wecker.dataprovider.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.cyrovik.wecker.R;

/**
 * Manual choice. It lists every calendar found by detectHolidays by name. With no calendars the
 * list is empty and nothing is stored.
 */
class SettingsKalenderFragment$5 implements DialogInterface.OnClickListener {


    SettingsKalenderFragment$5(SettingsKalenderFragment outerClass, String [] names, int [] ids) {
        fragment = outerClass;
        calNames = names;
        calIds = ids;
    }

    final SettingsKalenderFragment fragment;
    final String [] calNames;
    final int [] calIds;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
        builder.setTitle(R.string.alertWKalender).setItems(calNames, new SettingsKalenderFragment$5$1(this));
        builder.create().show();
    }
}
