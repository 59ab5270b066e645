package com.cyrovik.wecker.dataprovider.fragment;

import android.Manifest.permission;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.provider.CalendarContract;
import android.support.v7.app.ActionBarActivity;
import android.view.View;

import com.cyrovik.wecker.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Opens a multi-choice dialog of all calendars and stores the chosen ids as strings under
 * "Calendars".
 */
class SettingsKalenderFragment$3 implements View.OnClickListener {

    SettingsKalenderFragment$3(SettingsKalenderFragment outerClass, ActionBarActivity hostActivity) {
        fragment = outerClass;
        activity = hostActivity;
    }

    final SettingsKalenderFragment fragment;
    final ActionBarActivity activity;

    @Override
    public void onClick(View v) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && fragment.getActivity().checkSelfPermission(permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            // Requested through the activity, so the answer goes to the activity's
            // onRequestPermissionsResult.
            fragment.getActivity().requestPermissions(new String[] {permission.READ_CALENDAR}, 385);
        }
        else {
            ContentResolver cr = activity.getContentResolver();
            String[] projection = new String[]{
                    CalendarContract.Calendars._ID,                           // 0
                    CalendarContract.Calendars.CALENDAR_DISPLAY_NAME};

            Cursor c = cr.query(CalendarContract.Calendars.CONTENT_URI, projection,
                    null, null, null);
            if (c != null) {
                // On an empty cursor isAfterLast is true at once, and the dialog opens with no
                // items.
                c.moveToFirst();
                List<Integer> ids = new ArrayList<>();
                List<String> calendars = new ArrayList<>();
                while (!c.isAfterLast()) {
                    String name = c.getString(c
                            .getColumnIndex(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME));
                    int id = c.getInt(c.getColumnIndex(CalendarContract.Calendars._ID));

                    ids.add(id);
                    calendars.add(name);
                    c.moveToNext();
                }
                c.close();
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(R.string.selectcalendars);
                // The same array is shared with both dialog listeners, so toggles made in the
                // dialog are visible when OK is pressed.
                final boolean[] checkedStates = new boolean[calendars.size()];
                final List fids = ids;
                Set<String> selectedCal = fragment.readStringSet("Calendars", null);
                for (int i = 0; i < ids.size(); i++) {
                    // A missing stored set preselects every calendar. A stored empty set
                    // preselects none.
                    if(selectedCal == null) {
                        checkedStates[i] = true;
                        continue;
                    }
                    if (selectedCal.contains(String.valueOf(ids.get(i)))) {
                        checkedStates[i] = true;
                    }
                }
                builder.setMultiChoiceItems(calendars.toArray(new String[calendars.size()]), checkedStates,
                        new SettingsKalenderFragment$3$1(this, checkedStates));
                builder.setPositiveButton(R.string.ok, new SettingsKalenderFragment$3$2(this, checkedStates, fids));
                builder.setNegativeButton(R.string.abbrechen, null);
                builder.create().show();
            }
        }
    }
}
