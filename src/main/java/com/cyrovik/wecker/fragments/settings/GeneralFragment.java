/*
 * Builds the general settings page: it loads the preference XML, wires the user name, language,
 * alarm-icon and notification preferences, and appends backup and restore buttons below the list.
 * Contacts and storage access are checked only when they are needed. A missing permission starts a
 * request whose code (832 contacts, 833 backup, 834 restore) comes back to
 * onRequestPermissionsResult, which then fills the name or replays the button click. The user name
 * comes from the stored preference or, when that is empty, from the display name on the device
 * owner's contact profile. A language change is written synchronously and then ends the process.
 */
package com.cyrovik.wecker.fragments.settings;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.TwoStatePreference;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.cyrovik.wecker.Log_;
import com.cyrovik.wecker.PersonalBackupHelper;
import com.cyrovik.wecker.R;
import com.cyrovik.wecker.helper.NotificationHelper;
import com.cyrovik.wecker.service.AlarmService;

public class GeneralFragment extends SettingsFragment {

    /**
     * Log tag passed to Log_.d when the profile name is read.
     */
    private static final String TAG = "SettingsAllgemeinFrag";
    /**
     * Kept as fields so the permission result handler can replay a click through callOnClick once
     * storage access is granted.
     */
    private Button backupButton;
    private Button restoreButton;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.allgemein_preference);

        final ListPreference language = (ListPreference) findPreference("SPRACHE");
        final EditTextPreference userName = (EditTextPreference) findPreference("UserName");

        // Only an unset or empty name is filled from contacts, so a name the user typed is never
        // overwritten here.
        if(userName.getText() == null || userName.getText().isEmpty()) {
            final String name = getUserName();

            // null means the contacts permission dialog is being shown, and the 832 result handler
            // fills the name later; an empty string means the profile has no name, and the field
            // stays unset.
            if (name != null) {
                if(!name.isEmpty())
                    userName.setText(name);
            }
        }
        userName.setSummary(userName.getText());
        // Keeps the summary in step with the typed name; returning true lets the preference store
        // the new value.
        userName.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(final Preference preference, final Object newValue) {
                userName.setSummary((String) newValue);
                return true;
            }
        });

        // The value is written with commit(), which is synchronous, before System.exit(0) stops
        // the process; with apply() the write could still be pending when the process ends. The
        // return after exit is never reached.
        language.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(final Preference preference, final Object newValue) {
                final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                final SharedPreferences.Editor edit = prefs.edit();
                edit.putString("SPRACHE", (String) newValue);
                edit.commit();
                System.exit(0);
                return true;
            }
        });
        // getEntry gives the human-readable label of the stored value, not the value itself.
        language.setSummary(language.getEntry());


        final TwoStatePreference showAlarmPreference = (TwoStatePreference) findPreference("ShowAlarmIcon");
        // From Lollipop on, the option is forced on and greyed out, with a summary saying it
        // applies only up to KitKat.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            showAlarmPreference.setChecked(true);
            showAlarmPreference.setEnabled(false);
            showAlarmPreference.setSummary(R.string.onlyKitKat);
        } else {
            showAlarmPreference.setEnabled(true);
        }

        // A preference click toggles the checkbox before this listener runs, so isChecked already
        // holds the new state.
        showAlarmPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(final Preference preference) {

                // aus
                if(!showAlarmPreference.isChecked()) {
                    // update status bar
                    Settings.System.putString(getActivity().getContentResolver(), Settings.System.NEXT_ALARM_FORMATTED, "");
                    // Clearing the formatted next-alarm string and broadcasting ALARM_CHANGED with
                    // alarmSet false is how the alarm icon is removed from the status bar.
                    final Intent statusbarUpdate = new Intent("android.intent.action.ALARM_CHANGED");
                    // true = set a alarm, false = no alarm is set
                    statusbarUpdate.putExtra("alarmSet", false);
                    getActivity().sendBroadcast(statusbarUpdate);

                // an
                } else {
                    // Turning the option back on shows the active-alarms notification again
                    // through NotificationHelper.
                    NotificationHelper.showAlarmsAreActiveNotification(getActivity());
                }
                return true;
            }
        });

        // notification state listener
        final Preference notificationPreference = findPreference("ShowNotification");
        // Each click, whichever way the switch turns, hands over to
        // NotificationHelper.showAlarmsAreActiveNotification.
        notificationPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(final Preference preference) {
                NotificationHelper.showAlarmsAreActiveNotification(getActivity());
                return true;
            }
        });
    }

    /**
     * The page's preference list with the backup and restore buttons below it.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // The cast relies on the base PreferenceFragment view being a LinearLayout; the two
        // buttons are appended to it after the preference list.
        final LinearLayout view = (LinearLayout) super.onCreateView(inflater, container, savedInstanceState);
        backupButton = new Button(getActivity());
        backupButton.setText(R.string.backup);
        backupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Code 833 routes a late grant to the backup branch of onRequestPermissionsResult,
                // which clicks this button again.
                if (hasStoragePermission(833)) {
                    // backup returns the written file's path, or null on failure; the toast shows
                    // either the path or the failure text.
                    final String path = new PersonalBackupHelper(getActivity()).backup();
                    Toast.makeText(getActivity(), path != null ? getString(R.string.backupDone, path) : getString(R.string.backupFailed), Toast.LENGTH_LONG).show();
                }
            }
        });
        restoreButton = new Button(getActivity());
        restoreButton.setText(R.string.restore);
        restoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (hasStoragePermission(834)) {
                    // 0: restored, 1: failed, 2: from an unknown app version
                    final int result = new PersonalBackupHelper(getActivity()).restore(PersonalBackupHelper.getBackupFile());
                    // Alarms are rescheduled only after a full restore, so they match the restored
                    // data.
                    if (result == 0) {
                        AlarmService.refreshAlarms(getActivity());
                    }
                    // The result code indexes the message array: 0 gives restoreDone, 1 gives
                    // restoreFailed, 2 gives restoreWrongVersion.
                    showToast(new int[]{R.string.restoreDone, R.string.restoreFailed, R.string.restoreWrongVersion}[result]);
                }
            }
        });
        view.addView(backupButton);
        view.addView(restoreButton);
        return view;
    }

    /**
     * Asks for storage access with the button's request code when it is missing.
     */
    private boolean hasStoragePermission(final int requestCode) {
        // Below Marshmallow, storage access is granted at install time, so true comes back at
        // once. Otherwise a missing grant starts the request and returns false, and the click is
        // repeated from onRequestPermissionsResult if the user allows it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return false;
        }
        return true;
    }

    /**
     * When no UserName is stored, the "UNKNOWN" default triggers a contacts lookup. A null lookup
     * result, which means the permission dialog was shown, falls back to "UNKNOWN"; an empty
     * lookup result is returned as it is.
     */
    private String getName() {
        String name = getPreferenceManager().getSharedPreferences().getString("UserName", "UNKNOWN");

        if(name.equals("UNKNOWN"))
            name = getUserName();

        if(name != null)
            return name;

        return "UNKNOWN";
    }

    /**
     *
     * @return String of user name, empty string when no name found or null while the contacts permission is requested
     */
    private String getUserName() {

        // Without READ_CONTACTS, a dialog explains why the permission is needed, and the request
        // with code 832 starts only when the user taps OK; null is returned right away.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && getActivity().checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                new AlertDialog.Builder(getActivity()).setMessage(R.string.readContactsForName).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 832);
                    }
                }).create().show();
            return null;
        }

        final String[] projection = new String[] {ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME};
        // Profile.CONTENT_URI is the device owner's own contact card, and only its display-name
        // column is asked for.
        final Cursor cursor = getActivity().getContentResolver().query(ContactsContract.Profile.CONTENT_URI, projection, null, null, null);
        if(cursor == null) return "";

        try {
            // moveToFirst on an empty cursor leaves it after the last row, so isAfterLast catches
            // the no-profile case before any read.
            cursor.moveToFirst();
            if (cursor.isAfterLast()) return "";
            if(cursor.isNull(0)) return "";
            Log_.d(TAG, "UserName:" + cursor.getString(0), getActivity());
            return cursor.getString(0);
        } finally {
            cursor.close();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, final String[] permissions, final int[] grantResults) {
        // Each branch walks the parallel permissions and grantResults arrays and acts only on the
        // permission that its request code asked for.
        if(requestCode == 832) {
            for (int i = 0; i < permissions.length; i++) {
                final String permission = permissions[i];
                final int grantResult = grantResults[i];

                if (permission.equals(Manifest.permission.READ_CONTACTS)) {
                    if (grantResult == PackageManager.PERMISSION_GRANTED) {
                        final String text = ((EditTextPreference) findPreference("UserName")).getText();
                        // The name is filled only if the field is still empty, so a name typed
                        // while the dialog was open is kept.
                        if(text == null || text.isEmpty()) {
                            ((EditTextPreference) findPreference("UserName")).setText(getUserName());
                            findPreference("UserName").setSummary(getUserName());
                        }
                    } else {
                        showToast(R.string.noContactsPermission);
                    }
                }
            }
        }
        else if(requestCode == 833) {
            for (int i = 0; i < permissions.length; i++) {
                final String permission = permissions[i];
                final int grantResult = grantResults[i];

                if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    if (grantResult == PackageManager.PERMISSION_GRANTED) {
                        // Replays the backup click; hasStoragePermission now returns true, so the
                        // backup runs.
                        backupButton.callOnClick();
                    } else {
                        showToast(R.string.noStoragePermission);
                    }
                }
            }
        }
        else if(requestCode == 834) {
            for (int i = 0; i < permissions.length; i++) {
                final String permission = permissions[i];
                final int grantResult = grantResults[i];

                if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    if (grantResult == PackageManager.PERMISSION_GRANTED) {
                        // Replays the restore click; with the permission granted, the restore and
                        // the alarm refresh run.
                        restoreButton.callOnClick();
                    } else {
                        showToast(R.string.noStoragePermission);
                    }
                }
            }
        }
    }

    @Override
    public int getTitle() {
        // String resource that SettingsFragment uses as the toolbar title.
        return R.string.general;
    }
}
