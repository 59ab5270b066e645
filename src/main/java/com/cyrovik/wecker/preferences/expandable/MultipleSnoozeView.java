/*
 * Builds a collapsible settings section for one alarm: a header line with a summary, and a
 * vertical body holding per-snooze settings entries. The constructor stores default preferences
 * when the alarm lacks "PlayMode", builds the header and body, then calls refreshViews.
 * refreshViews rebuilds the body: an optional disable toggle at child 0, then an expert-mode
 * toggle, then either one shared entry (snooze -1) or one row per snooze. Subclasses supply the
 * summaries, the defaults, the copying between snoozes, what opening an entry does, and whether
 * the disable toggle exists. A row's button opens a dialog that copies its settings to the chosen
 * snoozes and then rebuilds the body.
 */
package com.cyrovik.wecker.preferences.expandable;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.view.View;
import android.widget.LinearLayout;

import com.cyrovik.wecker.R;
import com.cyrovik.wecker.Var;
import com.cyrovik.wecker.preferences.PreferenceManager;
import com.cyrovik.wecker.preferences.ValueChangedListener;
import com.cyrovik.wecker.ui.SummaryTextView;
import com.cyrovik.wecker.ui.SummaryTextViewWithImageButton;
import com.cyrovik.wecker.ui.preference.CompoundButtonPreference;

import java.util.ArrayList;
import java.util.List;

public abstract class MultipleSnoozeView{

    protected Fragment frameworkFragment;
    protected androidx.fragment.app.Fragment fragment;

    /**
     * Alarm key for every read and write here, except that savePref reads from alarm -1.
     */
    protected int alarmId;
    protected PreferenceManager preferenceManager;

    private final String expertModeString;
    private final int title;
    private final int expertModeText;

    private LinearLayout snoozeView;
    private ExpandableLayout rootView;
    protected Activity activity;
    /**
     * Rows of the expert-mode list, in snooze order, rebuilt by refreshExpertMode; its size sets
     * how many choices the copy dialog offers.
     */
    private List<SummaryTextViewWithImageButton> containers;

    private CompoundButtonPreference disablePref;

    private SummaryTextView headerView;

    private CompoundButtonPreference expertModePref;

    public MultipleSnoozeView(Activity activity, androidx.fragment.app.Fragment fragment, Fragment frameworkFragment, int alarmId, PreferenceManager preferenceManager, String expertModeString, int title, int expertModeText){
        this.activity = activity;

        this.frameworkFragment = frameworkFragment;
        this.fragment = fragment;

        this.alarmId = alarmId;
        this.preferenceManager = preferenceManager;
        this.expertModeString = expertModeString;
        this.title = title;
        this.expertModeText = expertModeText;

        this.containers = new ArrayList<>(10);

        // Created here so the field is never null before the first refresh; refreshViews replaces
        // it with the toggle that is actually added to the body.
        this.expertModePref = new CompoundButtonPreference(activity, expertModeString, false, title, alarmId, preferenceManager);

        //store the default preferences when this alarm has none yet
        if(!preferenceManager.exists("PlayMode", alarmId, -1)){
            saveDefaultPref();
        }

        // The initial summary is overwritten by refreshHeaderSummary when the refreshViews call at
        // the end of the constructor finishes.
        headerView = new SummaryTextView(activity, activity.getString(title), "eeee");

        snoozeView = new LinearLayout(activity);
        snoozeView.setOrientation(LinearLayout.VERTICAL);

        rootView = new ExpandableLayout(activity, headerView, snoozeView);

        if(canBeDisabled()) {
            // This toggle is always child 0 of the body; the refresh code keeps it by removing
            // children from index 1 onward.
            disablePref = new CompoundButtonPreference(activity, "LeseVor", true, R.string.vorlesenF, alarmId, preferenceManager);
            snoozeView.addView(disablePref);

            // Switching it rebuilds the body, so turning it off hides the expert toggle and all
            // entries.
            disablePref.setValueChangedListener(new ValueChangedListener() {
                @Override
                public void valueChanged(Object newValue) {
                    refreshViews();
                }
            });
        }

        refreshViews();
    }

    protected abstract String getDisableString();

    protected abstract void openPreferences(int snooze);

    /**
     * One label per current row for the copy dialog, e.g. 3 rows give the first three written
     * ordinals; from index 31 on the number is used instead, so index 31 gives "32".
     */
    private String[] getItems() {
        String[] out = new String[containers.size()];
        String[] ordinalWritten = activity.getResources().getStringArray(R.array.ordinalNumberWritten);
        for(int i = 0; i < containers.size(); i++){
            out[i] = activity.getString(R.string.klingeln, i < 31 ? ordinalWritten[i] : String.valueOf(i + 1));
        }
        return out;
    }

    /**
     * A fresh all-false array sized to the rows, so the copy dialog opens with nothing checked.
     */
    private boolean[] getList() {
        return new boolean[containers.size()];
    }

    /**
     * Rebuilds on return so summaries show changes made in the screen opened by openPreferences.
     */
    public void onResume(){
        refreshViews();
    }

    /**
     * Reads the value stored under alarm -1 for this snooze, falling back to the given value, and
     * writes it to this alarm at the same snooze; used to seed defaults.
     */
    protected void savePref(String prefName, boolean value, int snooze){
        preferenceManager.setBoolean(prefName, preferenceManager.getBoolean(prefName, value, -1, snooze), alarmId, snooze);
    }
    protected void savePref(String prefName, int value, int snooze){
        preferenceManager.setInt(prefName, preferenceManager.getInt(prefName, value, -1, snooze), alarmId, snooze);
    }
    protected void savePref(String prefName, String value, int snooze){
        preferenceManager.setString(prefName, preferenceManager.getString(prefName, value, -1, snooze), alarmId, snooze);
    }

    protected abstract void saveDefaultPref();

    /**
     * Reads this alarm's value at oldSnooze, using the given value when none is stored, and writes
     * it at newSnooze.
     */
    protected void copyPref(String prefName, boolean value, int oldSnooze, int newSnooze){
        preferenceManager.setBoolean(prefName, preferenceManager.getBoolean(prefName, value, alarmId, oldSnooze), alarmId, newSnooze);
    }
    protected void copyPref(String prefName, int value, int oldSnooze, int newSnooze){
        preferenceManager.setInt(prefName, preferenceManager.getInt(prefName, value, alarmId, oldSnooze), alarmId, newSnooze);
    }
    protected void copyPref(String prefName, String value, int oldSnooze, int newSnooze){
        preferenceManager.setString(prefName, preferenceManager.getString(prefName, value, alarmId, oldSnooze), alarmId, newSnooze);
    }
    protected abstract void copy(int alarmId, int oldSnooze, int newSnooze);
    public void refreshViews(){
        if(canBeDisabled()) {
            // Clears everything except the disable toggle; when that toggle is off, only it and
            // the header summary are refreshed.
            snoozeView.removeViews(1, snoozeView.getChildCount() - 1);
            if (!disablePref.getValue()) {
                refreshHeaderSummary();
                return;
            }
        }else {
            snoozeView.removeAllViews();
        }

        // A new toggle is built on each rebuild because the previous one was just removed with the
        // other children; its listener redraws the entries and the header.
        expertModePref = new CompoundButtonPreference(activity, expertModeString, false, expertModeText, alarmId, preferenceManager);
        snoozeView.addView(expertModePref);

        expertModePref.setValueChangedListener(new ValueChangedListener() {
            @Override
            public void valueChanged(Object newValue) {
                refreshExpertMode();
                refreshHeaderSummary();
            }
        });

        refreshExpertMode();
        refreshHeaderSummary();
    }

    /**
     * Removes every child after the expert toggle, which is child 1 when the disable toggle exists
     * and child 0 otherwise; e.g. disable toggle, expert toggle and 3 rows give 5 children, so
     * removeViews(2, 3).
     */
    private void refreshExpertMode(){
        if(canBeDisabled() && snoozeView.getChildCount() >= 2) {
            snoozeView.removeViews(2, snoozeView.getChildCount() - 2);
        }else{
            snoozeView.removeViews(1, snoozeView.getChildCount() - 1);
        }
        // Cleared so container indexes match the snooze indexes of the rows added below.
        containers.clear();

        if(!expertModePref.getValue()){
            // Simple mode shows one entry for snooze -1, which subclasses treat as the shared
            // setting.
            String summary = getSummaryString(-1);

            String title = activity.getString(this.title);

            SummaryTextView simpleModeView = new SummaryTextView(activity, title, summary);
            simpleModeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openPreferences(-1);
                }
            });
            snoozeView.addView(simpleModeView);
        }else {
            int snoozeCount = preferenceManager.getInt("Wiederholen", Var.DEFAULT_WIEDERHOLEN, alarmId, -1);

            // The bound is inclusive: a "Wiederholen" value of 2 gives rows for snoozes 0, 1 and
            // 2.
            for (int snooze = 0; snooze <= snoozeCount; snooze++) {

                String summary = getSummaryString(snooze);

                String ordinal;
                String[] ordinalWritten = activity.getResources().getStringArray(R.array.ordinalNumberWritten);
                //written ordinals are used for the first 31 snoozes, numbers after that
                if(snooze < 31){
                    ordinal = ordinalWritten[snooze];
                }else{
                    ordinal = String.valueOf(snooze + 1);
                }

                String title = activity.getString(R.string.klingeln, ordinal);

                final SummaryTextViewWithImageButton simpleModeView = new SummaryTextViewWithImageButton(activity, title, summary);

                // Final copy of the loop index so the listeners below see this row's snooze.
                final int snoozeIndex = snooze;
                simpleModeView.setOnSummaryTextViewClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openPreferences(snoozeIndex);
                    }
                });

                simpleModeView.setOnButtonClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Holds the user's choices; the dialog draws its checks from a second
                        // fresh array, and the listener copies each change into this one.
                        final boolean[] list = getList();
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setTitle(R.string.copyGroup);
                        builder.setMultiChoiceItems(getItems(), getList(), new DialogInterface.OnMultiChoiceClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                list[which] = isChecked;
                            }

                        });
                        builder.setNegativeButton(R.string.abbrechen, null);
                        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Copies this row's settings to each checked snooze, including
                                // this row itself if it is checked; the subclass decides what
                                // copying to itself does. The body is then rebuilt so summaries
                                // update.
                                for(int j = 0; j < list.length; j++){
                                    if(list[j]){
                                        copy(alarmId, snoozeIndex, j);
                                    }
                                }
                                refreshViews();
                            }
                        });
                        builder.create().show();
                    }
                });
                containers.add(simpleModeView);
                snoozeView.addView(simpleModeView.getView());
            }
        }
    }

    protected abstract String getSummaryString(int snooze);

    private void setHeaderSummary(String newSummary){
        headerView.setSummary(newSummary);
    }

    /**
     * Priority: a disable toggle that is off gives a fixed text, then expert mode gives a fixed
     * text, else the shared summary for snooze -1.
     */
    public void refreshHeaderSummary(){

        if(disablePref != null && !disablePref.getValue()){
            setHeaderSummary(activity.getString(R.string.noVoiceOutput));
        }else if(expertModePref.getValue()){
            setHeaderSummary(activity.getString(R.string.isExpertMode));
        }else{
            setHeaderSummary(getSummaryString(-1));
        }
    }

    public View getView(){
        return rootView;
    }

    /**
     * A subclass turns the disable toggle on by returning a non-null string.
     */
    private boolean canBeDisabled(){
        return getDisableString() != null;
    }
}
