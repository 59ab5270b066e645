/*
 * Supplies the read-aloud settings to the multi-snooze section. A summary describes either the
 * list of items that will be read or the custom text with its placeholders replaced by display
 * names. Opening an entry starts SpeakTextActivity for that snooze, and the shared entry (-1) maps
 * to snooze 0 there and in summaries. Copying and default seeding handle the same six keys plus
 * per-data-provider flags whose keys are built from the provider class name.
 */
package com.cyrovik.wecker.preferences.expandable;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.cyrovik.wecker.R;
import com.cyrovik.wecker.Var;
import com.cyrovik.wecker.activity.SpeakTextActivity;
import com.cyrovik.wecker.dataprovider.ProviderManager;
import com.cyrovik.wecker.dataprovider.provider.DataProvider;
import com.cyrovik.wecker.preferences.PreferenceManager;

import java.util.List;

public class SpeakTextView extends MultipleSnoozeView{

    public SpeakTextView(Activity activity, Fragment fragment, android.app.Fragment frameworkFragment, int alarmId, PreferenceManager preferenceManager){
        super(activity, fragment, frameworkFragment, alarmId, preferenceManager, "expertMode", R.string.readText, R.string.expertMode);

    }

    @Override
    @Deprecated
    protected void copy(int alarmId, int oldSnooze, int newSnooze) {
        // Copying a snooze onto itself is a no-op, so a checked source row in the copy dialog
        // changes nothing.
        if(oldSnooze == newSnooze){
            return;
        }

        DataProvider[] providers = ProviderManager.getAllProviders(activity);


        copyPref("AnsageArt", Var.DEFAULT_ANSAGE_ART, oldSnooze, newSnooze);
        copyPref("LeseDatum", true, oldSnooze, newSnooze);
        copyPref("readWakeUpTimes", true, oldSnooze, newSnooze);
        copyPref("LeseAlarmnamen", true, oldSnooze, newSnooze);
        copyPref("Ansage", null, oldSnooze, newSnooze);
        copyPref("TextToSpeechLanguage", null, oldSnooze, newSnooze);

        // Per-provider keys are "provider" + canonical class name + "read"; this copies the read
        // flag, defaulting to true.
        for(DataProvider dp : providers){
            preferenceManager.setBoolean("provider" + dp.getClass().getCanonicalName() + "read", preferenceManager.getBoolean("provider" + dp.getClass().getCanonicalName() + "read", true, alarmId, oldSnooze), alarmId, newSnooze);
        }
    }

    @Override
    protected String getDisableString() {
        // Returning non-null makes the base class add the "LeseVor" toggle.
        return activity.getString(R.string.noVoiceOutput);
    }

    @Override
    protected String getSummaryString(int oldSnooze) {
        int snooze;
        // The shared entry (-1) reads the settings stored for snooze 0.
        if(oldSnooze== -1){
            snooze = 0;
        }else{
            snooze = oldSnooze;
        }

        int ansageArt = preferenceManager.getInt("AnsageArt", Var.DEFAULT_ANSAGE_ART, alarmId, snooze);
        // ENUM_CHECK_ANSAGE reads a list of items; any other value reads the custom text stored
        // under "Ansage".
        if(ansageArt == Var.ENUM_CHECK_ANSAGE) {

            // Example: with date and alarm name on and nothing else, this builds "<list2> <date>,
            // <alarmname>, " and the trim below leaves "<list2> <date>, <alarmname>".
            String summary = activity.getString(R.string.list2) + " ";
            if (preferenceManager.getBoolean("LeseDatum", true, alarmId, snooze)) {
                summary += activity.getString(R.string.date) + ", ";
            }

            if (preferenceManager.getBoolean("LeseAlarmnamen", true, alarmId, snooze)) {
                summary += activity.getString(R.string.alarmname) + ", ";
            }

            if (preferenceManager.getBoolean("readWakeUpTimes", true, alarmId, snooze)) {
                summary += activity.getString(R.string.wakeUpTimes) + ", ";
            }

            DataProvider[] providers = ProviderManager.getAllProviders(activity);

            for (DataProvider dp : providers) {
                if (ProviderManager.isProviderReadingOnListEnabled(dp, activity, alarmId, snooze)) {
                    summary += dp.getDisplayName() + ", ";
                }
            }
            // Drops the ", " after the last item, or the space when no item is read.
            summary = summary.substring(0, summary.length() - (summary.endsWith(", ") ? 2 : 1));
            return summary;
        }else{

            String summary = preferenceManager.getString("Ansage", "", alarmId, snooze);
            // Two parallel lists: placeholder keys at index 0 and their display names at index 1;
            // each "%key%" in the text is replaced by the matching name.
            List[] lists = SpeakTextActivity.getModifiers(activity);

            List<String> key = lists[0];

            List<String> displayName = lists[1];

            for(int i = 0; i < key.size(); i++){
                summary = summary.replace("%" + key.get(i) + "%", displayName.get(i));
            }
            return summary;
        }
    }

    @Override
    protected void openPreferences(int oldSnooze) {
        Intent speakTextActivityIntent = new Intent(activity, SpeakTextActivity.class);
        speakTextActivityIntent.putExtra("alarmId", alarmId);
        // Shared mode (-1) edits the settings of snooze 0, matching getSummaryString.
        speakTextActivityIntent.putExtra("snooze", oldSnooze == -1 ? 0 : oldSnooze);
        activity.startActivity(speakTextActivityIntent);
    }

    @Override
    protected void saveDefaultPref() {
        // Seeds snoozes 0 to count-1, e.g. a count of 3 gives snoozes 0, 1 and 2.
        int count = preferenceManager.getInt("Wiederholen", Var.DEFAULT_WIEDERHOLEN);


        // The expert and disable flags are stored at snooze -1, defaulting to off and to reading
        // on.
        savePref("expertMode", false, -1);
        savePref("LeseVor", true, -1);

        DataProvider[] providers = ProviderManager.getAllProviders(activity);

        for (int i = 0; i < count; i++) {
            savePref("AnsageArt", Var.DEFAULT_ANSAGE_ART, i);
            savePref("LeseDatum", true, i);
            savePref("readWakeUpTimes", true, i);
            savePref("LeseAlarmnamen", true, i);
            savePref("Ansage", null, i);
            savePref("TextToSpeechLanguage", null, i);

            for (DataProvider dp : providers) {
                // Seeds both the "read" and "show" provider flags, defaulting to true.
                preferenceManager.setBoolean("provider" + dp.getClass().getCanonicalName() + "read", preferenceManager.getBoolean("provider" + dp.getClass().getCanonicalName() + "read", true, alarmId, i), alarmId, i);
                preferenceManager.setBoolean("provider" + dp.getClass().getCanonicalName() + "show", preferenceManager.getBoolean("provider" + dp.getClass().getCanonicalName() + "show", true, alarmId, i), alarmId, i);
            }
        }
    }
}
