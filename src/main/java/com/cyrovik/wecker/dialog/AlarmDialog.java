/*
 * Shows a full-screen fragment for creating or editing one alarm. onCreateView fills the time
 * label, weekday boxes, repeat and vibrate switches and name field from one of three sources:
 * saved instance state, an alarm passed to setAlarm, or defaults for a new alarm. It then embeds
 * tone and spoken-text sections that share one PreferenceManager. Any toggle or time edit sets
 * hasChanged, which closeDlg uses to ask before discarding. Saving copies the widgets into an
 * Alarm, saves it, commits the preferences and reports to the ok listener. The ok, cancel and
 * delete listeners must be set before the user can press a button, because the handlers call them
 * directly.
 */
package com.cyrovik.wecker.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.cyrovik.wecker.Log_;
import com.cyrovik.wecker.R;
import com.cyrovik.wecker.alarm.Alarm;
import com.cyrovik.wecker.alarm.OkListener;
import com.cyrovik.wecker.helper.LanguageHelper;
import com.cyrovik.wecker.preferences.PreferenceManager;
import com.cyrovik.wecker.preferences.expandable.AlarmToneView;
import com.cyrovik.wecker.preferences.expandable.SpeakTextView;
import com.cyrovik.wecker.service.AlarmService;

import java.util.Calendar;

/**
 * Implements OnCheckedChangeListener so that one callback covers every weekday box and both
 * switches.
 */
public class AlarmDialog extends DialogFragment implements CompoundButton.OnCheckedChangeListener {
    private static final String TAG = "AlarmDialog";
    private EditText name;
    private Context context;
    private AlarmToneView alarmToneView;
    private SwitchCompat repeatSwitch;
    private TextView timeView;
    private SwitchCompat vibrator;
    private CheckBox mondayBox, tuesdayBox, wednesdayBox, thursdayBox, fridayBox, saturdayBox, sundayBox;
    /**
     * The chosen time in 24-hour form (Calendar.HOUR_OF_DAY or TimePicker hour), kept here until
     * dlgOk copies it into the alarm.
     */
    private int hour, minute;
    private OkListener okListener;
    private Alarm alarm;
    private Runnable cancelListener;
    private OkListener deleteListener;
    private PreferenceManager preferenceManager;
    /**
     * Set by onCheckedChanged and the time picker, saved across recreation, and read only by
     * closeDlg.
     */
    private boolean hasChanged = false;
    private SpeakTextView speakTextView;

    /**
     * Used only when there is no restorable saved state; after a restore the alarm is rebuilt from
     * the stored id instead.
     */
    public void setAlarm(Alarm alarm) {
        this.alarm = alarm;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate " + savedInstanceState);
        // Captured here because onCreateView inflates with it before any other context is fetched,
        // and the Toasts and log calls reuse it.
        context = getActivity();
        setStyle(STYLE_NO_TITLE, R.style.Theme_AppCompat_Dialog);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onRESUME");
        // The expandable sections exist only after onCreateView, hence the null checks before
        // forwarding onResume.
        context.setTheme(R.style.AppBaseTheme);
        if (speakTextView != null) {
            speakTextView.onResume();
        }
        if (alarmToneView != null) {
            alarmToneView.onResume();
        }
    }

    /**
     * Adds the fragment as a view into the activity's android.R.id.content under tag TAG, rather
     * than showing it in its own window.
     */
    public void show(FragmentManager manager, Context context) {
        final FragmentTransaction fragmentTransaction = manager.beginTransaction();
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        fragmentTransaction.add(android.R.id.content, this, TAG).commit();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The bundle is filled directly from the widgets, so the view and alarm must exist when
        // state is saved.
        outState.putInt("AlarmId", alarm.id);
        outState.putBoolean("Montag", mondayBox.isChecked());
        outState.putBoolean("Dienstag", tuesdayBox.isChecked());
        outState.putBoolean("Mittwoch", wednesdayBox.isChecked());
        outState.putBoolean("Donnerstag", thursdayBox.isChecked());
        outState.putBoolean("Freitag", fridayBox.isChecked());
        outState.putBoolean("Samstag", saturdayBox.isChecked());
        outState.putBoolean("Sonntag", sundayBox.isChecked());
        outState.putBoolean("Vibrator", vibrator.isChecked());
        outState.putBoolean("Wiederholen", repeatSwitch.isChecked());
        outState.putInt("Stunde", hour);
        outState.putInt("Minute", minute);
        outState.putString("Name", name.getText().toString());
        outState.putBoolean("changed", hasChanged);
        // Marks the bundle as written here, so onCreateView restores from it only when this flag
        // is present.
        outState.putBoolean("set", true);
        // Preference values of the tone and text sections travel in the same bundle and are handed
        // back through setBundle on restore.
        outState.putAll(preferenceManager.getBundle());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.d(TAG, "OnCreateView " + savedInstanceState);
        // A new PreferenceManager on every view creation; the restore branch below refills it from
        // the saved bundle.
        preferenceManager = new PreferenceManager(getActivity());
        LinearLayout root = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.add_alarm, container, false);
        repeatSwitch = root.findViewById(R.id.wdh);
        timeView = root.findViewById(R.id.textView17);
        name = root.findViewById(R.id.editText);
        ImageButton cancelButton = root.findViewById(R.id.imageButton);
        ImageButton okButton = root.findViewById(R.id.imageButton2);
        ImageButton muellButton = root.findViewById(R.id.imageButton3);
        mondayBox = root.findViewById(R.id.check1);
        tuesdayBox = root.findViewById(R.id.checke2);
        wednesdayBox = root.findViewById(R.id.check3);
        thursdayBox = root.findViewById(R.id.check4);
        fridayBox = root.findViewById(R.id.check5);
        saturdayBox = root.findViewById(R.id.check6);
        vibrator = root.findViewById(R.id.vibrate);
        sundayBox = root.findViewById(R.id.check7);

        // First branch: recreation after onSaveInstanceState. The widgets take the saved values,
        // not the alarm's stored ones.
        if (savedInstanceState != null && savedInstanceState.getBoolean("set", false)) {
            preferenceManager.setBundle(savedInstanceState);
            int alarmid = savedInstanceState.getInt("AlarmId", -1);
            // Rebuilt from its id alone; dlgOk later overwrites its fields with the widget values.
            alarm = new Alarm(alarmid, -1, context, true);
            // With no stored id, the getInt default of -1 applies, and lookForId is called as for
            // a new alarm.
            if (alarmid == -1) {
                alarm.lookForId();
            }

            // Restored so the discard prompt in closeDlg still appears after, for example, a
            // rotation.
            hasChanged = savedInstanceState.getBoolean("changed", false);

            mondayBox.setChecked(savedInstanceState.getBoolean("Montag"));
            tuesdayBox.setChecked(savedInstanceState.getBoolean("Dienstag"));
            wednesdayBox.setChecked(savedInstanceState.getBoolean("Mittwoch"));
            thursdayBox.setChecked(savedInstanceState.getBoolean("Donnerstag"));
            fridayBox.setChecked(savedInstanceState.getBoolean("Freitag"));
            saturdayBox.setChecked(savedInstanceState.getBoolean("Samstag"));
            sundayBox.setChecked(savedInstanceState.getBoolean("Sonntag"));
            repeatSwitch.setChecked(savedInstanceState.getBoolean("Wiederholen"));
            vibrator.setChecked(savedInstanceState.getBoolean("Vibrator"));
            name.setText(savedInstanceState.getString("Name"));
            hour = savedInstanceState.getInt("Stunde");
            minute = savedInstanceState.getInt("Minute");

        } else if (alarm != null) {
            repeatSwitch.setChecked(alarm.repeat);
            // "none" is the placeholder dlgOk stores for an empty name, so it is shown as an empty
            // field.
            if (alarm.name == null || alarm.name.equals("none")) {
                name.setText("");
            } else {
                name.setText(alarm.name);
            }
            mondayBox.setChecked(alarm.monday);
            tuesdayBox.setChecked(alarm.tuesday);
            wednesdayBox.setChecked(alarm.wednesday);
            thursdayBox.setChecked(alarm.thursday);
            fridayBox.setChecked(alarm.friday);
            saturdayBox.setChecked(alarm.saturday);
            sundayBox.setChecked(alarm.sunday);
            vibrator.setChecked(alarm.vibrate);
            hour = alarm.hour;
            minute = alarm.minute;

            if (alarm.id < 0) {
                alarm.lookForId();
            }

        } else {
            // Third branch: a brand-new alarm. INVISIBLE hides delete but keeps its layout space.
            muellButton.setVisibility(View.INVISIBLE);
            repeatSwitch.setChecked(false);
            mondayBox.setChecked(false);
            tuesdayBox.setChecked(false);
            wednesdayBox.setChecked(false);
            thursdayBox.setChecked(false);
            fridayBox.setChecked(false);
            saturdayBox.setChecked(false);
            sundayBox.setChecked(false);

            // A new alarm starts at the current time, e.g. 14:05 if opened at 14:05.
            Calendar cal = Calendar.getInstance();
            hour = cal.get(Calendar.HOUR_OF_DAY);
            minute = cal.get(Calendar.MINUTE);

            // Vibrate defaults to the stored "Vibrator" preference, or true when it is unset.
            vibrator.setChecked(preferenceManager.getBoolean("Vibrator", true, -1, -1));
            // Preselects only today's box. On a Wednesday, DAY_OF_WEEK gives Calendar.WEDNESDAY
            // and only wednesdayBox is checked.
            switch (getCurrentDay()) {
                case Calendar.MONDAY:
                    mondayBox.setChecked(true);
                    break;
                case Calendar.TUESDAY:
                    tuesdayBox.setChecked(true);
                    break;
                case Calendar.WEDNESDAY:
                    wednesdayBox.setChecked(true);
                    break;
                case Calendar.THURSDAY:
                    thursdayBox.setChecked(true);
                    break;
                case Calendar.FRIDAY:
                    fridayBox.setChecked(true);
                    break;
                case Calendar.SATURDAY:
                    saturdayBox.setChecked(true);
                    break;
                case Calendar.SUNDAY:
                    sundayBox.setChecked(true);
                    break;
            }

            name.setText("");

            // The alarm is created here so the sections at the end of this method get an id.
            // removePrefsForAlarm is called with that id before they read their settings.
            alarm = new Alarm(-1, -1, context, true);
            alarm.lookForId();
            AlarmService.removePrefsForAlarm(context, alarm.id);
            alarm.active = true;
        }


        timeView.setText(LanguageHelper.getTimeOfDayWritten(context, hour, minute));

        // Listeners are attached only after all initial values are set, so restoring or defaulting
        // never sets hasChanged.
        repeatSwitch.setOnCheckedChangeListener(this);
        mondayBox.setOnCheckedChangeListener(this);
        tuesdayBox.setOnCheckedChangeListener(this);
        wednesdayBox.setOnCheckedChangeListener(this);
        thursdayBox.setOnCheckedChangeListener(this);
        fridayBox.setOnCheckedChangeListener(this);
        saturdayBox.setOnCheckedChangeListener(this);
        sundayBox.setOnCheckedChangeListener(this);
        vibrator.setOnCheckedChangeListener(this);

        timeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final TimePicker timePicker = new TimePicker(getActivity());
                // setHour/setMinute exist only from API 23 (M), so older devices use the
                // deprecated setCurrentHour/setCurrentMinute.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    timePicker.setCurrentHour(hour);
                    timePicker.setCurrentMinute(minute);
                } else {
                    timePicker.setHour(hour);
                    timePicker.setMinute(minute);
                }
                timePicker.setIs24HourView(LanguageHelper.use24hFormat(getActivity()));
                new AlertDialog.Builder(getActivity()).setView(timePicker).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                            // Marks a change only if the picked time differs. Confirming 7:30
                            // unchanged over 7:30 leaves hasChanged as it was.
                            if (hour != timePicker.getCurrentHour() || minute != timePicker.getCurrentMinute()) {
                                hasChanged = true;
                            }
                            hour = timePicker.getCurrentHour();
                            minute = timePicker.getCurrentMinute();

                        } else {
                            if (hour != timePicker.getHour() || minute != timePicker.getMinute()) {
                                hasChanged = true;
                            }
                            hour = timePicker.getHour();
                            minute = timePicker.getMinute();

                        }
                        timeView.setText(LanguageHelper.getTimeOfDayWritten(getActivity(), hour, minute));
                    }
                }).setNeutralButton(R.string.fertigSpeichern, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                            hour = timePicker.getCurrentHour();
                            minute = timePicker.getCurrentMinute();
                        } else {
                            hour = timePicker.getHour();
                            minute = timePicker.getMinute();
                        }
                        hasChanged = true;
                        timeView.setText(LanguageHelper.getTimeOfDayWritten(getActivity(), hour, minute));
                        dlgOk();
                    }
                }).setNegativeButton(R.string.abbrechen, null).create().show();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log_.d(TAG, "cancel", context);
                // The cancel listener runs before dismiss; no alarm data is written on this path.
                cancelListener.run();
                dismiss();
            }
        });

        muellButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log_.d(TAG, "muell", context);
                // The deletion is passed to the delete listener even though the alarm is removed
                // here first.
                if (alarm != null) {
                    alarm.delete();
                }
                deleteListener.ok(alarm);
                dismiss();
            }
        });


        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log_.d(TAG, "OK", context);
                dlgOk();
            }
        });


        // Every branch above assigns alarm, so it is non-null here. Both sections get its id and
        // the shared preferenceManager, whose values dlgOk commits.
        alarmToneView = new AlarmToneView(getActivity(), this, null, alarm.getAlarmId(), preferenceManager);
        speakTextView = new SpeakTextView(getActivity(), this, null, alarm.getAlarmId(), preferenceManager);
        LinearLayout content = root.findViewById(R.id.scroll);
        content.addView(alarmToneView.getView());
        View speakView = speakTextView.getView();
        content.addView(speakView);
        // Logs the spoken-text section's view tree for debugging; it has no effect on the layout.
        printChilds((ViewGroup) speakView, ">");


        return root;
    }

    /**
     * Logs every view depth-first. The prefix gains one '-' per level, so direct children print
     * with "->" and grandchildren with "-->".
     */
    private void printChilds(ViewGroup viewg, String shift) {

        shift = "-" + shift;
        for (int i = 0; i < viewg.getChildCount(); i++) {
            View v = viewg.getChildAt(i);
            Log.d(TAG, shift + v);
            if (v instanceof ViewGroup) {
                printChilds((ViewGroup) v, shift);
            }
        }
    }

    /**
     * Copies the widget state into a clone of the alarm and saves it, so the list's alarm keeps
     * its stored values if saving throws.
     */
    private void dlgOk() {
        // Fallback for a call with no alarm. onCreateView normally leaves one set, in which case
        // the clone below is edited instead.
        if (alarm == null) {
            alarm = new Alarm(-1, -1, context, true);
            alarm.lookForId();
            alarm.active = true;
        } else {
            alarm = alarm.clone();
        }
        alarm.repeat = repeatSwitch.isChecked();
        // An empty name is stored as "none", which onCreateView turns back into an empty field.
        if (name.getText() == null || name.getText().toString().isEmpty()) {
            alarm.name = "none";
        } else {
            alarm.name = name.getText().toString();
        }
        alarm.monday = mondayBox.isChecked();
        alarm.tuesday = tuesdayBox.isChecked();
        alarm.wednesday = wednesdayBox.isChecked();
        alarm.thursday = thursdayBox.isChecked();
        alarm.setVibrate(vibrator.isChecked());
        alarm.friday = fridayBox.isChecked();
        alarm.saturday = saturdayBox.isChecked();
        alarm.sunday = sundayBox.isChecked();
        alarm.hour = hour;
        alarm.minute = minute;
        // Saving always activates the alarm, even an edited one that was off.
        alarm.active = true;
        try {
            // save returns the next ring time in milliseconds; the Toast shows the time left from
            // now only when it is positive.
            long nextRing = alarm.save();
            if (nextRing > 0) {
                Toast.makeText(context, LanguageHelper.getTimeDifference(context, System.currentTimeMillis(), nextRing), Toast.LENGTH_SHORT).show();
            }
            // Preferences are committed, the listener told, a backup requested and the dialog
            // dismissed only if save did not throw. On an exception the dialog stays open.
            preferenceManager.commit();
            okListener.ok(alarm);
            new BackupManager(getActivity()).dataChanged();
            dismiss();

        } catch (Exception e) {
            // Only the message "tag" gets feedback, a no-day-selected Toast; any other exception,
            // or one without a message, is silently dropped.
            String message = e.getMessage();
            if (message != null) {
                switch (message) {
                    case "tag":
                        Toast.makeText(context, R.string.noDaySelected, Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Removes the window title, matching STYLE_NO_TITLE set in onCreate.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }


    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancelling by touch or back runs the same cancel listener as the cancel button.
        Log_.d(TAG, "onCancel", context);
        cancelListener.run();
        super.onCancel(dialog);
    }

    /**
     * Returns Calendar.SUNDAY (1) through Calendar.SATURDAY (7), the values the switch in
     * onCreateView checks.
     */
    private int getCurrentDay() {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        return cal.get(Calendar.DAY_OF_WEEK);
    }

    public void setOkListener(OkListener okListener) {
        this.okListener = okListener;
    }

    public void setCancelListener(Runnable cancelListener) {
        this.cancelListener = cancelListener;
    }

    public void setDeleteListener(OkListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * With unsaved changes, asks first. "Yes" dismisses and runs the runnable; "no" keeps the
     * dialog open and skips the runnable. Without changes, both happen at once.
     */
    public void closeDlg(final Runnable runnable) {
        if (hasChanged) {
            new AlertDialog.Builder(context).setMessage(R.string.discardChanges).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dismiss();
                    runnable.run();
                }
            }).setNegativeButton(R.string.no, null).create().show();
        } else {
            dismiss();
            runnable.run();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Any toggle counts as a change, even one switched back to its first state.
        hasChanged = true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results go only to the tone section, which handles its own request codes.
        alarmToneView.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Permission results are likewise passed only to the tone section.
        alarmToneView.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
