package com.cyrovik.wecker.dataprovider.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.cyrovik.wecker.R;

/**
 * Subscribe choice. An explanation dialog is shown first, and only its OK button opens the
 * calendar web page.
 */
class SettingsKalenderFragment$4 implements DialogInterface.OnClickListener {


    SettingsKalenderFragment$4(SettingsKalenderFragment outerClass) {
        outerFragment = outerClass;
    }
    final SettingsKalenderFragment outerFragment;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        new AlertDialog.Builder(outerFragment.getActivity())
                .setTitle(R.string.aT)
                .setMessage(R.string.aM)
                .setPositiveButton(R.string.ok, new SettingsKalenderFragment$4$1(this)).create().show();

    }
}
