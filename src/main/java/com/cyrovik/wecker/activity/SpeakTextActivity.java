/*
 * Lets the user set, for one alarm and one snooze stage, what is spoken aloud: either a list of
 * checkable items or a free text with %…% placeholders. onCreate reads the alarm id and snooze
 * index from the launching intent, picks the stored mode and adds that mode's view below the first
 * two children of the root layout. Whenever a radio button becomes checked, everything is saved,
 * the current mode view is removed and the other one is added. All reads and writes go through the
 * get/put helpers, which scope each key to the alarm id and snooze index. In own-text mode
 * placeholders are drawn as RectangleSpan boxes, and the default speech engine is asked once for
 * its voices, which then fill the language spinner.
 */
package com.cyrovik.wecker.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.cyrovik.wecker.ContextWrapper;
import com.cyrovik.wecker.MyApplication;
import com.cyrovik.wecker.R;
import com.cyrovik.wecker.Var;
import com.cyrovik.wecker.alarm.Alarm;
import com.cyrovik.wecker.alarm.ButtonListener;
import com.cyrovik.wecker.dataprovider.ProviderManager;
import com.cyrovik.wecker.dataprovider.provider.DataProvider;
import com.cyrovik.wecker.preferences.PreferenceManager;
import com.cyrovik.wecker.ui.ModifierButton;
import com.cyrovik.wecker.ui.RectangleSpan;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apmem.tools.layouts.FlowLayout;

public class SpeakTextActivity extends Activity {
    private static final String TAG = "SettingsVorlesenFrag";
    /**
     * Re-entry guard for the text watcher's onTextChanged, which calls setText on the same editor
     * and would otherwise handle its own change again.
     */
    private boolean handlingTextChange = false;
    /**
     * Re-entry guard for refreshSpans while it replaces the editor text with the spanned copy.
     */
    private boolean changeText = false;
    /**
     * Placeholder keys in the same order as the button labels built in addOwnTextView; "#" entries
     * stand for headings. The list is rebuilt each time the own-text view is added. The text
     * watcher uses it to tell a known placeholder from a stray pair of '%'.
     */
    private List<String> modifier;
    private EditText editText;
    private Spinner spinner;
    /**
     * Copy of the editor text taken in beforeTextChanged, so onTextChanged can cut out the
     * characters that were just deleted.
     */
    private String beforeText;

    /**
     * Result intent of the speech data check. It stays null until onActivityResult gets a pass,
     * and while it is null, addOwnTextView starts the check.
     */
    private Intent data;

    private RadioButton ownTextBtn, listBtn;

    /**
     * Snooze index from the intent; together with the alarm id it scopes every preference key, and
     * a negative value closes the activity at once.
     */
    private int afterSnooze;
    private Alarm alarm;
    private PreferenceManager preferenceManager;
    /**
     * One check box per readable provider in the list view. Cleared on each addList; saveAll
     * stores each box under "provider" + canonical class name + "read".
     */
    private Map<DataProvider, CheckBox> checkboxes;
    private CheckBox readDateBox, readAlarmNameBox, readWakeUpTimesBox;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_layout_vorlesen);
        preferenceManager = new PreferenceManager(this);
        Intent intent = getIntent();
        // A missing alarm id becomes -1; only a missing or negative snooze index stops the
        // activity.
        final int alarmId = intent.getIntExtra("alarmId", -1);

        afterSnooze = intent.getIntExtra("snooze", -1);

        if (afterSnooze < 0) {
            finish();
            return;
        }
        // Built before any preference access, so the get/put helpers use its id instead of the -1
        // fallback.
        alarm = new Alarm(alarmId, afterSnooze, this, false);

        checkboxes = new HashMap<>();


        final LinearLayout ll = (LinearLayout) findViewById(R.id.llV);
        ownTextBtn = (RadioButton) findViewById(R.id.radioButton4);
        listBtn = (RadioButton) findViewById(R.id.radioButton5);

        // Any stored value other than ENUM_CHECK_ANSAGE shows the own-text view.
        int art = getInt("AnsageArt", Var.DEFAULT_ANSAGE_ART);
        if (art == Var.ENUM_CHECK_ANSAGE) {
            listBtn.setChecked(true);
            ownTextBtn.setChecked(false);
            addList(ll);
        } else {
            listBtn.setChecked(false);
            ownTextBtn.setChecked(true);
            addOwnTextView(ll);
        }
        listBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // Saving comes first so the values in the view about to be dropped are stored
                    // before the new view reloads its widgets from preferences.
                    saveAll();
                    removeViews(ll);
                    addList(ll);

                }

            }
        });
        ownTextBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    saveAll();
                    removeViews(ll);
                    addOwnTextView(ll);
                }

            }
        });
    }

    /**
     * ENUM_CHECK_ANSAGE is the list, ENUM_OWN_ANSAGE the own text. An odd number of '%' only shows a warning; the
     * text is stored anyway.
     */
    protected void saveAll() {
        int art;
        if (listBtn.isChecked()) {
            art = Var.ENUM_CHECK_ANSAGE;
            //liste
        } else {
            art = Var.ENUM_OWN_ANSAGE;
            //eigener Text
            if (countMatches(editText.getText().toString(), "%") % 2 != 0) {
                Toast.makeText(this, R.string.invalidPercent, Toast.LENGTH_SHORT).show();
            }
        }
        // The three check boxes stay null until the list view has been shown once, and editText stays
        // null until the own-text view has been shown, hence the checks.
        if (readDateBox != null)
            putBoolean("LeseDatum", readDateBox.isChecked());
        if (readAlarmNameBox != null)
            putBoolean("LeseAlarmnamen", readAlarmNameBox.isChecked());
        if (readWakeUpTimesBox != null)
            putBoolean("readWakeUpTimes", readWakeUpTimesBox.isChecked());

        // Only providers from the most recent addList are in the map, so only their boxes are
        // written.
        for (DataProvider p : checkboxes.keySet()) {
            CheckBox c = checkboxes.get(p);
            if (c != null)
                putBoolean("provider" + p.getClass().getCanonicalName() + "read", c.isChecked());
        }

        if (editText != null)
            putString("Ansage", editText.getText().toString());

        putInt("AnsageArt", art);
        preferenceManager.commit();

    }

    /**
     * Keeps the first two children of ll and drops every child after them, which is the view added
     * by addList or addOwnTextView. With exactly two children the count is zero and nothing is
     * removed.
     */
    private void removeViews(LinearLayout ll) {

        ll.removeViews(2, ll.getChildCount() - 2);
    }

    /**
     * Inflates the list layout, sets three fixed check boxes from stored values (default checked),
     * and adds one check box per provider whose canRead is true. Each provider box starts in the
     * state ProviderManager reports for this alarm and snooze stage.
     */
    private void addList(LinearLayout ll) {

        // Clearing drops the boxes of an earlier list view, so saveAll does not write values from
        // detached widgets.
        checkboxes.clear();
        LayoutInflater inflater = LayoutInflater.from(this);
        View v = inflater.inflate(R.layout.list_view, ll, false);


        readDateBox = (CheckBox) v.findViewById(R.id.checkBox1);
        readAlarmNameBox = (CheckBox) v.findViewById(R.id.checkBox7);
        readWakeUpTimesBox = (CheckBox) v.findViewById(R.id.checkBox18);
        readDateBox.setChecked(getBoolean("LeseDatum", true));
        readAlarmNameBox.setChecked(getBoolean("LeseAlarmnamen", true));
        readWakeUpTimesBox.setChecked(getBoolean("readWakeUpTimes", true));

        LinearLayout llListRoot = (LinearLayout) v.findViewById(R.id.listRoot);

        DataProvider[] providers = ProviderManager.getAllProviders(this);
        for (DataProvider p : providers) {
            if (p.canRead()) {
                CheckBox c = new CheckBox(this);
                c.setText(p.getDisplayName());
                c.setChecked(ProviderManager.isProviderReadingOnListEnabled(p, this, alarm, afterSnooze));
                checkboxes.put(p, c);
                llListRoot.addView(c);

            }
        }

        // Attached only after all boxes are filled in, so the layout receives the complete view.
        ll.addView(v);

    }



    /**
     * Builds the own-text editor, the placeholder buttons grouped under headings, and the voice
     * spinner. The text watcher removes a whole placeholder when its closing '%' is deleted, and
     * buttons insert placeholders at the cursor. If no speech data result is known yet, a check is
     * started.
     */
    private void addOwnTextView(final LinearLayout ll) {

        LayoutInflater inflater = LayoutInflater.from(this);
        LinearLayout ownTextLayout = (LinearLayout) inflater.inflate(R.layout.settings_layout_own_vorlesen, ll, false);
        // Posted so the boxes are drawn after the stored text below is set and the layout has been
        // added to ll.
        ownTextLayout.post(new Runnable() {
            @Override
            public void run() {
                refreshSpans();
            }
        });
        editText = (EditText) ownTextLayout.findViewById(R.id.editText);
        // Loaded as plain text; the placeholder boxes come from the posted refreshSpans.
        editText.setText(getString("Ansage", ""));
        editText.addTextChangedListener(new TextWatcher() {


            @Override
            public void afterTextChanged(Editable s) {
                Log.d(TAG, "afterTextChanged " + s.toString());

            }


            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                Log.d(TAG, "beforeTextChanged " + s + "," + start + "," + count + "," + after);
                beforeText = String.valueOf(s);

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                if (!handlingTextChange) {
                    handlingTextChange = true;
                    Log.d(TAG, "onTextChanged " + s + "," + start + "," + before + "," + count);
                    // A net deletion. Example: in "Hi %name% x", backspace on the '%' at index 8
                    // gives start 8, before 1, count 0 and delText "%". The new text is "Hi %name
                    // x", the last '%' before index 8 is at 3, and the cut "%name" is checked as
                    // "name". Since that key is known, the text becomes "Hi " + " x" and the
                    // cursor goes to 3.
                    if (before > count && beforeText != null) {
                        String delText = beforeText.substring(start, start + before);
                        Log.d(TAG, "delText " + delText);
                        // Deleting one '%' of a modifier removes the whole modifier
                        if (countMatches(delText, "%") == 1) {
                            String str = String.valueOf(s);
                            String textBeforeStart = str.substring(0, start);
                            int percentIndex = textBeforeStart.lastIndexOf("%");
                            // Only a '%' left of the deletion point counts, so deleting an opening
                            // '%' leaves the text as it is.
                            if (percentIndex < textBeforeStart.length() && percentIndex >= 0) {
                                String modifier = textBeforeStart.substring(percentIndex, start);
                                boolean isModifier = SpeakTextActivity.this.modifier.contains(modifier.substring(1));
                                if (isModifier) {

                                    String newStr = str.substring(0, percentIndex);

                                    if (str.length() > start)
                                        newStr += str.substring(start);
                                    Log.d(TAG, "NEWTEXT " + newStr);
                                    // Setting a plain String drops the spans, so they are rebuilt
                                    // by the posted refresh below.
                                    editText.setText(newStr);
                                    editText.setSelection(percentIndex);
                                    // Posted so the spans are rebuilt after this watcher callback
                                    // has returned, not in the middle of the text change.
                                    ll.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            refreshSpans();
                                        }
                                    });
                                }
                            }
                        }
                    }
                }
                handlingTextChange = false;
            }
        });
        spinner = (Spinner) ownTextLayout.findViewById(R.id.spinner);
        // data is kept across mode switches, so after a successful check the spinner is filled at
        // once instead of the check running again.
        if (data != null) {
            refreshLanguages();
        }

        final FlowLayout fl = (FlowLayout) ownTextLayout.findViewById(R.id.ll34);

        // Parallel lists: modifierTrans.get(i) is the label shown for modifier.get(i).
        List<String> modifierTrans = new ArrayList<>();
        modifier = new ArrayList<>();

        modifierTrans.add(getString(R.string.begrussung));
        modifier.add("#");
        modifierTrans.add(getString(R.string.begrussung));
        modifier.add("salutation");
        modifierTrans.add(getString(R.string.ihrName));
        modifier.add("name");
        modifierTrans.add(getString(R.string.alarmname));
        modifier.add("alarmname");
        modifierTrans.add(getString(R.string.wakeuptimes));
        modifier.add("wakeUpTimes");
        modifierTrans.add(getString(R.string.date));
        modifier.add("#");

        modifierTrans.add(getString(R.string.date));
        modifier.add("date");

        modifierTrans.add(getString(R.string.weekday));
        modifier.add("weekday");

        modifierTrans.add(getString(R.string.day));
        modifier.add("day");

        modifierTrans.add(getString(R.string.month));
        modifier.add("month");

        modifierTrans.add(getString(R.string.year));
        modifier.add("year");

        modifierTrans.add(getString(R.string.time));
        modifier.add("#");

        modifierTrans.add(getString(R.string.time));
        modifier.add("time");

        modifierTrans.add(getString(R.string.hour));
        modifier.add("hour");

        modifierTrans.add(getString(R.string.minute));
        modifier.add("minute");

        modifierTrans.add(getString(R.string.period));
        modifier.add("period");

        modifierTrans.add(getString(R.string.pause));
        modifier.add("#");

        modifierTrans.add(getString(R.string.pause1Second));
        modifier.add("pause1");

        modifierTrans.add(getString(R.string.pause5Seconds));
        modifier.add("pause5");

        modifierTrans.add(getString(R.string.pause10Seconds));
        modifier.add("pause10");

        modifierTrans.add(getString(R.string.pause20Seconds));
        modifier.add("pause20");

        modifierTrans.add(getString(R.string.pause30Seconds));
        modifier.add("pause30");

        modifierTrans.add(getString(R.string.pause1Minute));
        modifier.add("pause60");

        // For each provider: a heading, an entry for its full key, then one entry per key
        // description, in the map's iteration order.
        DataProvider[] providers = ProviderManager.getAllProviders(this);

        for (DataProvider p : providers) {

            Map<String, String> keyDescriptions = p.getKeyDescriptions();
            modifierTrans.add(p.getDisplayName());
            modifier.add("#");
            modifierTrans.add(p.getDisplayName() + " " + getString(R.string.full));
            modifier.add(p.getKey());
            if (keyDescriptions != null && !keyDescriptions.isEmpty()) {
                for (String key : keyDescriptions.keySet()) {
                    modifierTrans.add(keyDescriptions.get(key));
                    modifier.add(key);
                }
            }
        }


        for (int i = 0; i < modifierTrans.size(); i++) {
            // "#" marks a section heading
            if (modifier.get(i).equals("#")) {

                TextView tv = new TextView(this);
                tv.setText(modifierTrans.get(i));


                // Full width, so in the flow layout each heading sits on its own row above its
                // buttons.
                tv.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
                tv.setTextSize(30);

                fl.addView(tv);
            } else {

                ModifierButton b = new ModifierButton(modifier.get(i), modifierTrans.get(i), this);
                b.setButtonListener(new ButtonListener() {
                    @Override
                    public void pasteModifier(String s) {
                        // Inserts at the start of the selection the string the button passes, plus
                        // a trailing space, then redraws all boxes.
                        int position = editText.getSelectionStart();
                        editText.getText().insert(position, s + " ");
                        refreshSpans();
                    }
                });
                fl.addView(b);
            }
        }

        if (data == null) {

            ownTextLayout.post(new Runnable() {
                @Override
                public void run() {
                    // The engine instance is created only to read the default engine package and
                    // is shut down right away; the check intent is then sent to that package.
                    TextToSpeech tts = new TextToSpeech(SpeakTextActivity.this, new TextToSpeech.OnInitListener() {
                        @Override
                        public void onInit(int status) {
                            Log.d(TAG, "onInit");

                        }
                    });
                    String engine = tts.getDefaultEngine();
                    tts.shutdown();
                    Intent checkIntent = new Intent(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
                    checkIntent.setPackage(engine);
                    try {
                        // Request code 765 is the one onActivityResult matches.
                        startActivityForResult(checkIntent, 765);
                    } catch (ActivityNotFoundException | SecurityException e) {
                        e.printStackTrace();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(SpeakTextActivity.this, R.string.intentErr, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }

                }});

        }
        ll.addView(ownTextLayout);

    }


    /**
     * Counts non-overlapping matches from left to right, moving past each match by its length.
     * Example: "%a%%" with "%" gives 3, and "aaa" with "aa" gives 1.
     */
    private int countMatches(String str, String m) {
        int count = 0;
        int index = 0;
        while (index != -1) {
            index = str.indexOf(m, index);
            if (index != -1) {
                count++;
                index += m.length();
            }

        }
        return count;
    }

    /**
     * Builds the same two parallel lists as addOwnTextView without creating any views, and returns
     * them as {keys, labels}. Index i of one list matches index i of the other, and "#" keys mark
     * headings.
     */
    public static List<String>[] getModifiers(Context c) {
        List<String> modifierTrans = new ArrayList<>();
        List<String> modifier = new ArrayList<>();
        modifierTrans.add(c.getString(R.string.begrussung));
        modifier.add("#");
        modifierTrans.add(c.getString(R.string.begrussung));
        modifier.add("salutation");
        modifierTrans.add(c.getString(R.string.ihrName));
        modifier.add("name");
        modifierTrans.add(c.getString(R.string.alarmname));
        modifier.add("alarmname");
        modifierTrans.add(c.getString(R.string.wakeuptimes));
        modifier.add("wakeUpTimes");

        modifierTrans.add(c.getString(R.string.date));
        modifier.add("#");

        modifierTrans.add(c.getString(R.string.date));
        modifier.add("date");

        modifierTrans.add(c.getString(R.string.weekday));
        modifier.add("weekday");

        modifierTrans.add(c.getString(R.string.day));
        modifier.add("day");

        modifierTrans.add(c.getString(R.string.month));
        modifier.add("month");

        modifierTrans.add(c.getString(R.string.year));
        modifier.add("year");

        modifierTrans.add(c.getString(R.string.time));
        modifier.add("#");

        modifierTrans.add(c.getString(R.string.time));
        modifier.add("time");

        modifierTrans.add(c.getString(R.string.hour));
        modifier.add("hour");

        modifierTrans.add(c.getString(R.string.minute));
        modifier.add("minute");

        modifierTrans.add(c.getString(R.string.period));
        modifier.add("period");

        modifierTrans.add(c.getString(R.string.pause));
        modifier.add("#");

        modifierTrans.add(c.getString(R.string.pause1Second));
        modifier.add("pause1");

        modifierTrans.add(c.getString(R.string.pause5Seconds));
        modifier.add("pause5");

        modifierTrans.add(c.getString(R.string.pause10Seconds));
        modifier.add("pause10");

        modifierTrans.add(c.getString(R.string.pause20Seconds));
        modifier.add("pause20");

        modifierTrans.add(c.getString(R.string.pause30Seconds));
        modifier.add("pause30");

        modifierTrans.add(c.getString(R.string.pause1Minute));
        modifier.add("pause60");

        DataProvider[] providers = ProviderManager.getAllProviders(c);

        for (DataProvider p : providers) {
            Map<String, String> keyDescriptions = p.getKeyDescriptions();

            modifierTrans.add(p.getDisplayName());
            modifier.add("#");
            modifierTrans.add(p.getDisplayName() + " " + c.getString(R.string.full));
            modifier.add(p.getKey());
            if (keyDescriptions != null && !keyDescriptions.isEmpty()) {
                for (String key : keyDescriptions.keySet()) {
                    modifierTrans.add(keyDescriptions.get(key));
                    modifier.add(key);
                }

            }
        }
        return new List[]{modifier, modifierTrans};
    }

    /**
     * Re-parses the whole text and replaces it with a spanned copy. When parseText finds no opener
     * it returns null and the text is left as it is.
     */
    public void refreshSpans() {
        if (!changeText) {
            changeText = true;
            String text = editText.getText().toString();

            // The cursor position is read before the text object is replaced, and restored
            // afterwards. The length does not change, so the old position is still in range.
            int position = editText.getSelectionStart();
            SpannableStringBuilder builder = parseText(text);
            if (builder != null) {
                editText.setText(builder);
                editText.setSelection(position);
            }
            changeText = false;
        }
    }


    /**
     * Pairs each opener, a '%' or ".§", whichever comes first, with the next '%' for a percent
     * opener or the next "§." for a section opener. Each pair gets a RectangleSpan labelled with
     * the text between them. Example: "%name%" gives open 0, close 5, label "name" and a span over
     * 0–6. Returns null when there is no opener at all.
     */
    private SpannableStringBuilder parseText(String text) {
        int openIndex = text.indexOf("%");
        int sectionOpenIndex = text.indexOf(".§");
        if (sectionOpenIndex < openIndex && sectionOpenIndex >= 0)
            openIndex = sectionOpenIndex;

        if (openIndex >= 0) {
            SpannableStringBuilder builder = new SpannableStringBuilder();


            builder.append(text);
            int closeIndex = text.indexOf("%", openIndex + 1);

            if (openIndex == sectionOpenIndex)
                closeIndex = text.indexOf("§.", openIndex + 1);


            // Stops as soon as there is no further opener or no closer after it.
            while (openIndex >= 0 && closeIndex > 0) {


                // If building a span fails, the error is printed and that pair stays plain;
                // scanning continues with the next pair.
                try {
                    RectangleSpan span = new RectangleSpan(text.substring(openIndex + 1, closeIndex), SpeakTextActivity.this);
                    builder.setSpan(span, openIndex, closeIndex + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                } catch (Exception e) {
                    e.printStackTrace();
                }


                // The next opener is searched after the closer just used.
                openIndex = text.indexOf("%", closeIndex + 1);
                sectionOpenIndex = text.indexOf(".§", closeIndex + 1);
                if (sectionOpenIndex >= 0 && sectionOpenIndex < openIndex)
                    openIndex = sectionOpenIndex;
                closeIndex = text.indexOf("%", openIndex + 2);

                if (openIndex == sectionOpenIndex)
                    closeIndex = text.indexOf("§.", openIndex + 2);
            }

            return builder;
        }
        return null;
    }

    private String getLabelFromModifier(String modifier) throws Exception {
        String[] modifierArray = getResources().getStringArray(R.array.modifier);
        String[] modifierTrans = getResources().getStringArray(R.array.modifierTrans);
        for (int i = 0; i < modifierArray.length; i++)
            if (modifierArray[i].equals(modifier)) {
                return modifierTrans[i];
            }
        throw new Exception("null ist kein modifier!");
    }

    /**
     * Fills the spinner with the voice names from the check result and preselects one. That is the
     * stored "TextToSpeechLanguage" if it is listed; otherwise it is the last entry whose
     * lowercase name contains the app locale's lowercase string. Example: for a locale string "de"
     * and entries "de-DE", "en-US", index 0 is chosen.
     */
    private void refreshLanguages() {
        // Runs only in own-text mode, since the spinner belongs to that view.
        if (ownTextBtn.isChecked() && data != null) {
            final ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.support_simple_spinner_dropdown_item);
            final List<String> resultList = data.getStringArrayListExtra(TextToSpeech.Engine.EXTRA_AVAILABLE_VOICES);
            adapter.addAll(resultList);
            spinner.setAdapter(adapter);


            String s = getString("TextToSpeechLanguage", "NULL");
            if (resultList.contains(s)) {
                spinner.setSelection(resultList.indexOf(s));
            } else {
                s = Var.getLocaleFromString(Var.getSprache(this)).toString().toLowerCase();
                String language;
                // Later matches override earlier ones, so the last matching entry wins.
                for (int i = 0; i < resultList.size(); i++) {
                    language = resultList.get(i);
                    if (language.toLowerCase().contains(s))
                        spinner.setSelection(i);
                }
            }

            // Each selection stores the chosen voice name under this alarm and snooze stage.
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    putString("TextToSpeechLanguage", resultList.get(position));
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }

            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a pass result keeps the intent; any other result leaves data null, so the next
        // addOwnTextView starts the check again.
        if (requestCode == 765) {

            if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
                this.data = data;
                refreshLanguages();

            }
        } else
            super.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * All helpers scope the key by the alarm id (-1 before the alarm is built) and the snooze
     * index; the put variants commit after each write.
     */
    protected boolean getBoolean(String key, boolean def) {
        int id = (alarm != null) ? alarm.getAlarmId() : -1;
        return preferenceManager.getBoolean(key, def, id, afterSnooze);
    }

    /**
     * Saving on pause stores edits when the user leaves the screen without switching modes.
     */
    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onpause");
        saveAll();
    }

    protected void putBoolean(String key, boolean val) {
        int id = (alarm != null) ? alarm.getAlarmId() : -1;
        preferenceManager.setBoolean(key, val, id, afterSnooze);
        preferenceManager.commit();
    }

    protected String getString(String key, String def) {
        int id = (alarm != null) ? alarm.getAlarmId() : -1;
        String ret = preferenceManager.getString(key, def, id, afterSnooze);
        Log.d(TAG, "GETSTRING " + key + ": " + ret);
        return ret;
    }

    protected void putString(String key, String val) {
        int id = (alarm != null) ? alarm.getAlarmId() : -1;
        preferenceManager.setString(key, val, id, afterSnooze);
        preferenceManager.commit();
    }

    protected int getInt(String key, int def) {
        int id = (alarm != null) ? alarm.getAlarmId() : -1;
        return preferenceManager.getInt(key, def, id, afterSnooze);
    }

    protected void putInt(String key, int val) {
        int id = (alarm != null) ? alarm.getAlarmId() : -1;
        preferenceManager.setInt(key, val, id, afterSnooze);
        preferenceManager.commit();
    }

    protected long getLong(String key, long def) {
        int id = (alarm != null) ? alarm.getAlarmId() : -1;
        return preferenceManager.getLong(key, def, id, afterSnooze);
    }

    protected void putLong(String key, long val) {
        int id = (alarm != null) ? alarm.getAlarmId() : -1;
        preferenceManager.setLong(key, val, id, afterSnooze);
        preferenceManager.commit();
    }

    protected float getFloat(String key, float def) {
        int id = (alarm != null) ? alarm.getAlarmId() : -1;
        return preferenceManager.getFloat(key, def, id, afterSnooze);
    }

    protected void putFloat(String key, float val) {
        int id = (alarm != null) ? alarm.getAlarmId() : -1;
        preferenceManager.setFloat(key, val, id, afterSnooze);
        preferenceManager.commit();
    }

    /**
     * Wraps the base context with the locale from MyApplication.language, so strings and layouts
     * load in the app's chosen language and not the system one.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(ContextWrapper.wrap(base, Var.getLocaleFromString(MyApplication.language)));
    }

}
