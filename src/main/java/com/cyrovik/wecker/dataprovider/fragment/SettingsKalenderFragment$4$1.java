package com.cyrovik.wecker.dataprovider.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * Reached only from OK in the subscribe explanation dialog.
 */
class SettingsKalenderFragment$4$1 implements DialogInterface.OnClickListener {

    SettingsKalenderFragment$4$1(SettingsKalenderFragment$4 outerClass) {
        outerListener = outerClass;
    }

    final SettingsKalenderFragment$4 outerListener;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Opens the Google Calendar web page through a browser chooser with a fixed title.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com/calendar/render"));
        outerListener.outerFragment.startActivity(Intent.createChooser(intent, "Web browser"));
    }
}
