/*
 * Migrates stored settings from earlier app versions into the layout the current code reads,
 * driven by updateApp with the previous and the current version code. Each version threshold
 * guards its own block, and the blocks are tested in ascending order, so an old install passes
 * through every later step in turn: a previous version below 77 runs the first block, then the
 * blocks for 111 and below and for below 128, and, on API 26 and up, the block for below 138. The
 * constructor opens the preference files and two long-lived editors. The helper methods stage
 * their puts and removals on those editors, and these persist only when the first block commits
 * them. Unless a step throws, updateApp ends by recording the new version code under
 * lastAppVersion in the default preferences.
 */
package com.cyrovik.wecker;

import android.app.job.JobScheduler;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.cyrovik.wecker.dataprovider.ProviderManager;
import com.cyrovik.wecker.dataprovider.provider.BirthdayProvider;
import com.cyrovik.wecker.dataprovider.provider.CalendarProvider;
import com.cyrovik.wecker.dataprovider.provider.InternalDataProvider;
import com.cyrovik.wecker.dataprovider.provider.RSSProvider;
import com.cyrovik.wecker.dataprovider.provider.WeatherProvider;
import com.cyrovik.wecker.helper.JobHelper;
import com.cyrovik.wecker.preferences.PreferenceManager;

import java.util.Map;
import java.util.Set;

/**
 * Converts data of old app versions to the format of the current app version
 */
public class AppUpdater {
    private static final String TAG = "MyApplication";
    private SharedPreferences prefs;
    private SharedPreferences alarmPrefs;
    private SharedPreferences defaultPrefs;

    /**
     * Alarm keys that convertAlarm leaves in com.cyrovik.alarms under their own name.
     */
    private String[] specialKeys = new String[]{"Montag", "Dienstag", "Mittwoch", "Donnerstag", "Freitag", "Aktiviert", "Name", "Samstag", "Sonntag", "Minute", "Stunde", "Wiederholen", "Exist"};
    /**
     * Names of per-alarm settings that convertAlarm stores at snooze level 0 instead of the alarm
     * level; names are matched exactly here, unlike the longer local list in updateApp, which is
     * matched by substring.
     */
    private String[] snoozeKeys = new String[]{
            "Ansage",
            "Uri",
            "RingtoneUri",
            "PlayMode",
            "PlaylistId",
            "PlaylistName",
            "PlaylistPos",
            "RadioUrl",
            "NurWlan"
    };
    /**
     * Receives converted settings through set calls that take an alarm index and a snooze index;
     * its staged values persist only at its own commit in the first update block.
     */
    private PreferenceManager mPrefManager;
    /**
     * Shared by updateApp and the convert helpers; their edits stay staged, so reads through prefs
     * and alarmPrefs still return the old values until commit.
     */
    private SharedPreferences.Editor alarmEditor;
    private SharedPreferences.Editor prefsEditor;
    private Context context = null;

    /**
     * The editors are opened once here, so every helper called during one updateApp shares the
     * same pending changes.
     */
    public AppUpdater(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("com.cyrovik.prefs", Context.MODE_PRIVATE);
        alarmPrefs = context.getSharedPreferences("com.cyrovik.alarms", Context.MODE_PRIVATE);
        defaultPrefs = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
        mPrefManager = new PreferenceManager(context);
        alarmEditor = alarmPrefs.edit();
        prefsEditor = prefs.edit();
    }

    /**
     * Thresholds are compared against lastVersionCode only; versionCode is just logged and stored
     * at the end.
     */
    public void updateApp(int lastVersionCode, int versionCode) {
        Log_.d(TAG, "Update app from " + lastVersionCode + " to " + versionCode, context);
        // Moves flat settings out of com.cyrovik.prefs into provider storage and the preference
        // manager, then splits each existing alarm's keys; every put and remove on the shared
        // editors stays pending until the commits at the end of this block.
        if (lastVersionCode < 77) {

            Log_.addPreferences(context);

            // The setup flag lands in com.cyrovik.prefs and is later copied unchanged into the
            // default preferences by the below-128 step, which also runs for these installs.
            prefsEditor.putBoolean("showSetup", true);//show setup

            // Old on/off flags become per-provider keys built from each class's canonical name,
            // read flags first and then show flags.
            convertTalk(BirthdayProvider.class, "LeseGeburtstag");
            convertTalk(CalendarProvider.class, "LeseKalender");
            convertTalk(RSSProvider.class, "RssTitelVorlesen");
            convertTalk(WeatherProvider.class, "LeseWetter");

            convertDisplay(BirthdayProvider.class, "ZeigeGeburtstag");
            convertDisplay(CalendarProvider.class, "ZeigeKalender");
            convertDisplay(RSSProvider.class, "RssTitelAnzeigen");
            convertDisplay(WeatherProvider.class, "ZeigeWetter");

            // Each tone setting present at top level moves to the preference manager at alarm -1,
            // snooze 0; absent keys are skipped.
            convertAlarmTone("Uri");
            convertAlarmTone("RingtoneUri");
            convertAlarmTone("PlayMode");
            convertAlarmTone("PlaylistId");
            convertAlarmTone("PlaylistName");
            convertAlarmTone("PlaylistPos");
            convertAlarmTone("RadioUrl");
            convertAlarmTone("NurWlan");
            convertAlarmTone("OnlyNextPlaylist");
            convertAlarmTone("NextSongAfterSong");

            //calendar
            InternalDataProvider calendarProvider = getProvider(CalendarProvider.class);
            // Provider settings keep their key names but move into each provider's own storage.
            convertProviderPref(calendarProvider, "Calendars");

            //rss
            InternalDataProvider rssProvider = getProvider(RSSProvider.class);
            // These two RSS keys are dropped without being copied anywhere.
            prefsEditor.remove("TitelSprache");
            prefsEditor.remove("BeschreibungSprache");
            convertProviderPref(rssProvider, "RssAdresse");
            convertProviderPref(rssProvider, "RssBeitraege");

            //weather
            InternalDataProvider weatherProvider = getProvider(WeatherProvider.class);
            convertProviderPref(weatherProvider, "WetterAreaName");
            convertProviderPref(weatherProvider, "WetterCountry");
            convertProviderPref(weatherProvider, "WetterRegion");
            convertProviderPref(weatherProvider, "WetterDisplayPositionText");
            convertProviderPref(weatherProvider, "Celsius");
            convertProviderPref(weatherProvider, "ShowNoLocFoundMessage");
            convertProviderPref(weatherProvider, "Zeit");

            //convert weather position
            float lat = prefs.getFloat("Lat", -1.0f);
            float lon = prefs.getFloat("Lon", -1.0f);
            // -1 marks an absent value, so a stored coordinate of exactly -1.0 on either axis
            // skips the copy; the old Lat and Lon keys stay until the below-128 step clears
            // com.cyrovik.prefs.
            if (lat != -1.0f && lon != -1.0f) {
                weatherProvider.putFloat("PositionLon", lon);
                weatherProvider.putFloat("PositionLat", lat);
            }

            // Cached weather readings are discarded rather than migrated.
            prefsEditor.remove("Temperatur");
            prefsEditor.remove("TempMax");
            prefsEditor.remove("TempMin");
            prefsEditor.remove("ForecastBeschreibung");
            prefsEditor.remove("Beschreibung");
            prefsEditor.remove("Code");
            prefsEditor.remove("ForecastCode");
            prefsEditor.remove("SunsetTime");
            prefsEditor.remove("sunriseTime");


            // Alarm indexes run from 0 through Anzahl inclusive; with no count stored, only index
            // 0 is checked, and only alarms whose Exist flag is true are split by convertAlarm.
            int anzahl = alarmPrefs.getInt("Anzahl", 0);
            for (int i = 0; i <= anzahl; i++) {
                String pre = "Alarm" + i;
                if (alarmPrefs.getBoolean(pre + "Exist", false)) {
                    convertAlarm(i);
                }
            }

            // Walks Ansage0, Ansage1 and onward until the first missing index, so with Ansage0,
            // Ansage1 and Ansage3 stored, only the first two move; contains still sees each key
            // because its removal is only staged.
            for (int i = 0; prefs.contains("Ansage" + i); i++) {
                String key = "Ansage" + i;
                mPrefManager.setString("Ansage", prefs.getString(key, null), -1, i);
                mPrefManager.removeLink(-1, i);
                prefsEditor.remove(key);
            }

            // The staged changes on these three editors persist only here; an exception earlier in
            // the block leaves them unwritten.
            prefsEditor.commit();
            alarmEditor.commit();
            mPrefManager.commit();

            Log_.d(TAG, "-----------------DANACH----------------------", context);
            Log_.addPreferences(context);
        } else if (lastVersionCode >= 77 && lastVersionCode < 98) { //convert old wether position format to new
            InternalDataProvider weatherProvider = getProvider(WeatherProvider.class);

            float lat = weatherProvider.getFloat("Lat", -1.0f);
            float lon = weatherProvider.getFloat("Lon", -1.0f);
            if (lon != -1.0f && lat != -1.0f) {
                weatherProvider.putFloat("PositionLon", lon);
                weatherProvider.putFloat("PositionLat", lat);
            }
        }

        // Uses <= unlike the other steps, so a previous version of exactly 111 is included; the
        // PREFAnsageArt key of every index 0 through Anzahl is removed, whether or not that alarm
        // exists, via a fresh editor committed at once.
        if (lastVersionCode <= 111) {
            int anzahl = alarmPrefs.getInt("Anzahl", 0);
            SharedPreferences.Editor editor = context.getSharedPreferences("com.cyrovik.alarms", Context.MODE_PRIVATE).edit();

            for (int i = 0; i <= anzahl; i++) {
                String pre = "Alarm" + i;
                editor.remove(pre+ "PREFAnsageArt");
            }
            editor.commit();
        }

        // Copies every surviving key of com.cyrovik.prefs into the default preferences under
        // renamed keys, copies provider and snooze-0 keys in the alarms file to new names, fills
        // linked snooze data and defaults, then empties com.cyrovik.prefs.
        if (lastVersionCode < 128) {
            Log.d(TAG,"VORHER---------------------------------");
            Log_.addPreferences(context);
            // move old preferences to the default preferences
            SharedPreferences oldPreferences = context.getSharedPreferences("com.cyrovik.prefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor newEditor = android.preference.PreferenceManager.getDefaultSharedPreferences(context).edit();
            Map<String, ?> map = oldPreferences.getAll();

            for (String key : map.keySet()) {
                Object value = map.get(key);

                // converts "SNOOZE0PREFprovidercom.mrk.wecker.dataprovider...show" values to old themes
                if (key.equals("SNOOZE0PREFprovidercom.mrk.wecker.dataprovider.CalendarProvidershow")) {
                    newEditor.putBoolean("oldThemeCalendars", (Boolean) value);
                } else if (key.equals("SNOOZE0PREFprovidercom.mrk.wecker.dataprovider.WeatherProvidershow")) {
                    newEditor.putBoolean("oldThemeWeather", (Boolean) value);
                } else if (key.equals("SNOOZE0PREFprovidercom.mrk.wecker.dataprovider.BirthdayProvidershow")) {
                    newEditor.putBoolean("oldTHemeBirthdays", (Boolean) value);
                } else if (key.equals("SNOOZE0PREFprovidercom.mrk.wecker.dataprovider.RSSProvidershow")) {
                    newEditor.putBoolean("oldThemeRss", (Boolean) value);
                } else if (key.equals("SNOOZE0PREFprovidercom.mrk.wecker.dataprovider.TasksAPIProvidershow")) {
                    newEditor.putBoolean("oldThemeGoogleTasks", (Boolean) value);
                } else {
                    // Other SNOOZE0 keys lose the 11 characters of SNOOZE0PREF, so
                    // SNOOZE0PREFSpeechRate becomes SpeechRate, unless they end in read or name
                    // one of the excluded speech settings; those fall through to the tests below.
                    if (key.startsWith("SNOOZE0") && !key.endsWith("read") && !key.contains("LeseAlarmnamen")
                            && !key.contains("readWakeUpTimes") && !key.contains("LeseDatum") && !key.contains("AnsageArt")
                            && !key.contains("Ansage")) {
                        key = key.substring(11);
                    } else if (key.startsWith("SNOOZE") && key.endsWith("read")) {

                        // indexOf plus 19, the length of wecker.dataprovider, points just after
                        // it, so ...wecker.dataprovider.WeatherProviderread becomes
                        // ...wecker.dataprovider.provider.WeatherProviderread.
                        int pos = key.indexOf("wecker.dataprovider") + 19;

                        key = key.substring(0, pos) + ".provider" + key.substring(pos);
                    } else if (key.contains("wecker.dataprovider")) {
                        // Any other key under the old provider package is not copied. It
                        // disappears when com.cyrovik.prefs is cleared.
                        continue;
                    }

                    // These four values are stored as Float fractions and written as int
                    // percentages truncated toward zero, so 0.5f becomes 50; a value of any other
                    // type fails the cast.
                    if (key.equals("SpeechRate") || key.equals("MinVol") || key.equals("maxVol-new") || key.equals("SpeechVol")) {
                        newEditor.putInt(key, (int) ((Float)value * 100));
                    } else {
                        // Every other value keeps its stored type; an unsupported type throws
                        // before the commit below, so none of the staged default-preference writes
                        // persist and lastAppVersion is not updated.
                        if (value == null) {
                            newEditor.putString(key, null);
                        } else if (value instanceof Integer) {
                            newEditor.putInt(key, (Integer) value);
                        } else if (value instanceof Float) {
                            newEditor.putFloat(key, (Float) value);
                        } else if (value instanceof Long) {
                            newEditor.putLong(key, (Long) value);
                        } else if (value instanceof Boolean) {
                            newEditor.putBoolean(key, (Boolean) value);
                        } else if (value instanceof String) {
                            newEditor.putString(key, (String) value);
                        } else if (value instanceof Set) {
                            //noinspection unchecked
                            newEditor.putStringSet(key, (Set<String>) value);
                        } else {
                            throw new IllegalArgumentException("illegal type of value: " + value);
                        }
                    }
                }
            }

            // Read from the old file after the loop because that file is not cleared until the end
            // of this step; true maps to c and false to f.
            if (oldPreferences.contains("Celsius")) {
                newEditor.putString("weatherUnit", oldPreferences.getBoolean("Celsius", true) ? "c" : "f");
            }
            // Any stored background other than the literal default switches backgroundType to own.
            if (oldPreferences.contains("HintergrundBild") && !oldPreferences.getString("HintergrundBild", "default").equals("default")) {
                newEditor.putString("backgroundType", "own");
            }

            // Committed before the alarms file is touched, so a failure below still leaves the
            // default preferences migrated while com.cyrovik.prefs is not yet cleared.
            newEditor.commit();

            //copy data with com.cyrovik.wecker.dataprovider keys to keys with the provider package
            SharedPreferences oldAlarmPreferences = context.getSharedPreferences("com.cyrovik.alarms", Context.MODE_PRIVATE);
            // This local editor shadows the field; it collects the key copies, the Vibrator
            // defaults and the expert-mode flags, and it is committed twice.
            SharedPreferences.Editor alarmEditor = oldAlarmPreferences.edit();
            Map<String, ?> alarmValues = oldAlarmPreferences.getAll();

            for (String key : alarmValues.keySet()) {
                String newKey;
                // Unlike the field of the same name, this list is matched by substring, so the Uri
                // entry also matches any key containing RingtoneUri.
                String[] snoozeKeys = new String[]{"RingtoneUri", "PlayMode", "LeseVor", "Uri", "songTitle", "NextSongAfterSong", "PlaylistName",
                        "PlaylistId", "PlaylistPos", "NurWlan", "RadioUrl", "OnlyNextPlaylist"};
                // update old SNOOZE0PREFprovidercom.mrk.wecker.dataprovider... to alarm
                if (!key.endsWith("SHOW") && key.contains("wecker.dataprovider.")) {
                    int pos = key.indexOf("wecker.dataprovider.") + 20;
                    newKey = key.substring(0, pos) + "provider." + key.substring(pos);
                } else if (key.contains("SNOOZE0") && key.contains("PREF") && isPartOfStringOfArrayInString(snoozeKeys, key)) {
                    // Snooze-0 settings lose the 7 characters of SNOOZE0 while PREF stays, so
                    // Alarm2SNOOZE0PREFRingtoneUri becomes Alarm2PREFRingtoneUri.
                    int pos = key.indexOf("SNOOZE0PREF");
                    newKey = key.substring(0, pos) + key.substring(pos + 7);
                } else {
                    continue;
                }

                //copy value of currentKey to newKey
                Object value = alarmValues.get(key);
                if (value == null) {
                    alarmEditor.putString(newKey, null);
                } else if (value instanceof Integer) {
                    alarmEditor.putInt(newKey, (Integer) value);
                } else if (value instanceof Float) {
                    alarmEditor.putFloat(newKey, (Float) value);
                } else if (value instanceof Long) {
                    alarmEditor.putLong(newKey, (Long) value);
                } else if (value instanceof Boolean) {
                    alarmEditor.putBoolean(newKey, (Boolean) value);
                } else if (value instanceof String) {
                    alarmEditor.putString(newKey, (String) value);
                } else if (value instanceof Set) {
                    //noinspection unchecked
                    alarmEditor.putStringSet(newKey, (Set<String>) value);
                } else {
                    throw new IllegalArgumentException("illegal type of value: " + value);
                }
            }

            alarmEditor.commit();

            //copy data of linked snoozes
            int numberSnoozes = oldPreferences.getInt("Wiederholen", Var.DEFAULT_WIEDERHOLEN);
            int anzahl = oldAlarmPreferences.getInt("Anzahl", 0);
            for (int i = 0; i <= anzahl; i++) {
                // j starts at -1, the alarm-level Alarm{i}PREF block, and runs through
                // numberSnoozes - 1.
                for (int j = -1; j < numberSnoozes; j++) {

                    //copy data if snooze is linked with other snooze
                    int link = getLinkId(i, j);
                    if (link >= 0 && link != j) {
                        copyData(i, link, j);
                    }
                }

                // set vibrate from default settings if not set for alarm
                if (!oldAlarmPreferences.contains("Alarm" + i + "Vibrator")) {
                    alarmEditor.putBoolean("Alarm" + i + "Vibrator", oldPreferences.getBoolean("Vibrator", true));
                }

                // An AnsageArt setting on snooze 1 marks the alarm for expert mode.
                if (oldAlarmPreferences.contains("Alarm" + i + "SNOOZE1PREFAnsageArt")) {// set expert mode
                    alarmEditor.putBoolean("Alarm" + i  + "PREFexpertMode", true);
                }
            }

            alarmEditor.commit();

            //clear old settings file
            SharedPreferences.Editor oldPrefEditor = context.getSharedPreferences("com.cyrovik.prefs", Context.MODE_PRIVATE).edit();
            oldPrefEditor.clear();
            oldPrefEditor.commit();

            Log.d(TAG,"-------------------------NACHHER---------------------------");
            Log_.addPreferences(context);
        }

        // On API 26 and higher, cancels every job this app has scheduled and schedules the
        // repeating alarm job again through JobHelper.
        if(lastVersionCode < 138 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            //resetup alarm checker
            JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            scheduler.cancelAll();
            JobHelper.scheduleRepeatingAlarmService(context);
        }

        //set new last version code to default preference manager
        SharedPreferences.Editor defaultPrefsEditor = defaultPrefs.edit();
        defaultPrefsEditor.putInt("lastAppVersion", versionCode);
        defaultPrefsEditor.commit();
    }

    /**
     * @return the id of the link to another snooze index
     */
    private int getLinkId(int alarmIndex, int snooze) {
        // A negative alarm index reads SNOOZE{j}LINK from com.cyrovik.prefs; otherwise it reads
        // AlarmLINK{i}SNOOZE{j} from the alarms file, with 0 when absent.
        SharedPreferences sp = context.getSharedPreferences(alarmIndex < 0 ? "com.cyrovik.prefs" : "com.cyrovik.alarms", Context.MODE_PRIVATE);
        int link = sp.getInt(alarmIndex >= 0 ? "AlarmLINK" + alarmIndex + "SNOOZE" + snooze : "SNOOZE" + snooze + "LINK", 0);

        // -1 means no link: either a link equal to the snooze itself, or 0 at snooze 0; so snooze
        // 2 with no entry returns 0, while snooze 0 with no entry returns -1.
        if (link == 0 && snooze == 0) { // no link
            return -1;
        } else if (link == snooze) {//no link
            return -1;
        } else {
            return link;
        }
    }

    /**
     * Copies every key starting with the source prefix to the same suffix under the target prefix
     * in the same file, overwriting existing targets: alarm 1 from 0 to 2 turns
     * Alarm1SNOOZE0PREFUri into Alarm1SNOOZE2PREFUri. Source keys stay, and the editor commits at
     * once.
     */
    public void copyData(int alarmIndex, int copyFrom, int copyTo) {
        SharedPreferences prefs = context.getSharedPreferences(alarmIndex < 0 ? "com.cyrovik.prefs" : "com.cyrovik.alarms", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        String fromPre = getPreKey(alarmIndex, copyFrom);
        String toPre = getPreKey(alarmIndex, copyTo);

        Map<String, ?> map = prefs.getAll();

        for (String key : map.keySet()) {
            if (!key.startsWith(fromPre)) {
                continue;
            }
            String lastPart = key.substring(fromPre.length());
            Object value = map.get(key);

            if (value instanceof String) {
                editor.putString(toPre + lastPart, (String) value);
            } else if (value instanceof Boolean) {
                editor.putBoolean(toPre + lastPart, (Boolean) value);
            } else if (value instanceof Long) {
                editor.putLong(toPre + lastPart, (Long) value);
            } else if (value instanceof Float) {
                editor.putFloat(toPre + lastPart, (Float) value);
            } else if (value instanceof Integer) {
                editor.putInt(toPre + lastPart, (Integer) value);
            } else if (value instanceof Set) {
                // Sets are fetched again through getStringSet rather than taken from the getAll
                // map.
                editor.putStringSet(toPre + lastPart, prefs.getStringSet(fromPre + lastPart, null));
            } else {
                throw new IllegalStateException("Illegal type " + value.getClass() + " (" + value + ")");
            }

        }
        editor.commit();
    }

    /**
     * @param alarm Index of Alarm PREF
     * @param pos   Index of pos 0,1,2
     */
    private String getPreKey(int alarm, int pos) {
        // (3, 1) gives Alarm3SNOOZE1PREF, (-1, 1) gives SNOOZE1PREF and (3, -1) gives Alarm3PREF;
        // with both negative the prefix is empty and matches every key.
        if (alarm >= 0 && pos >= 0) {
            return "Alarm" + alarm + "SNOOZE" + pos + "PREF";
        } else if (pos >= 0) {
            return "SNOOZE" + pos + "PREF";
        } else if (alarm >= 0) {
            return "Alarm" + alarm + "PREF";
        }
        return "";
    }

    /**
     * Moves one top-level setting from com.cyrovik.prefs to the preference manager at alarm -1,
     * snooze 0, keeping its type; a missing key returns with no change, and removal of the old key
     * is only staged on prefsEditor.
     */
    private void convertAlarmTone(String key) {
        Map<String, ?> map = prefs.getAll();
        Object value = map.get(key);
        if (value == null) {
            return;
        }

        if (value instanceof String) {
            mPrefManager.setString(key, (String) value, -1, 0);
        } else if (value instanceof Integer) {
            mPrefManager.setInt(key, (Integer) value, -1, 0);
        } else if (value instanceof Long) {
            mPrefManager.setLong(key, (Long) value, -1, 0);
        } else if (value instanceof Float) {
            mPrefManager.setFloat(key, (Float) value, -1, 0);
        } else if (value instanceof Boolean) {
            mPrefManager.setBoolean(key, (Boolean) value, -1, 0);
        } else if (value instanceof Set) {
            mPrefManager.setStringSet(key, alarmPrefs.getStringSet(key, null), -1, 0);
        } else {
            throw new IllegalStateException("Illegal type of value " + value + " from Preference " + key + " (" + key + ")");
        }
        prefsEditor.remove(key);
    }

    private void putInt(String key, int value) {
        SharedPreferences.Editor editor = alarmPrefs.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    /**
     * Acts only when the old key exists and writes provider plus the canonical name plus read,
     * e.g. providercom.cyrovik.wecker.dataprovider.provider.WeatherProviderread; both the put and
     * the removal stay staged on prefsEditor.
     */
    private void convertTalk(Class clazz, String oldPref) {
        if (prefs.contains(oldPref)) {
            prefsEditor.putBoolean("provider" + clazz.getCanonicalName() + "read", prefs.getBoolean(oldPref, true));
            prefsEditor.remove(oldPref);
        }
    }

    /**
     * Same pattern as convertTalk, but the new key ends in show.
     */
    private void convertDisplay(Class clazz, String oldPref) {
        if (prefs.contains(oldPref)) {
            prefsEditor.putBoolean("provider" + clazz.getCanonicalName() + "show", prefs.getBoolean(oldPref, true));
            prefsEditor.remove(oldPref);
        }
    }

    /**
     * Looks the provider up by canonical class name; a result that is not an InternalDataProvider
     * fails the cast with ClassCastException.
     */
    private InternalDataProvider getProvider(Class clazz) {
        return (InternalDataProvider) ProviderManager.getProviderByName(clazz.getCanonicalName(), context);
    }

    /**
     * Keeps the key name inside the provider's own storage and stages removal from com.cyrovik.prefs.
     */
    private void convertProviderPref(InternalDataProvider provider, String oldKey) {
        // Acts only when the key exists in com.cyrovik.prefs; the value keeps its stored type, and
        // an unsupported type throws before the removal is staged.
        if (prefs.contains(oldKey)) {
            Map<String, ?> map = prefs.getAll();
            Object value = map.get(oldKey);


            if (value instanceof String) {
                provider.putString(oldKey, (String) value);
            } else if (value instanceof Integer) {
                provider.putInt(oldKey, (Integer) value);
            } else if (value instanceof Long) {
                provider.putLong(oldKey, (Long) value);
            } else if (value instanceof Float) {
                provider.putFloat(oldKey, (Float) value);
            } else if (value instanceof Boolean) {
                provider.putBoolean(oldKey, (Boolean) value);
            } else if (value instanceof Set) {
                provider.putStringSet(oldKey, prefs.getStringSet(oldKey, null));
            } else {
                throw new IllegalStateException("Illegal type of value " + value + " from Preference " + oldKey);
            }
            prefsEditor.remove(oldKey);
        }
    }

    /**
     * Moves the settings of the alarm with the given index to the preference manager.
     */
    private void convertAlarm(int alarmIndex) {
        // The snapshot is taken on each call and still holds keys already staged for removal for
        // earlier alarms; the prefix test below filters those out.
        Map<String, ?> map = alarmPrefs.getAll();
        for (String key : map.keySet()) {
            String pre = "Alarm" + alarmIndex;
            // The key must be the prefix alone or the prefix followed by a non-digit, so for index
            // 1, Alarm1Name matches but Alarm12Name does not.
            if (!key.matches(pre + "(\\D.*)?")) {
                continue;
            }
            Object value = map.get(key);
            String name = key.substring(pre.length());

            // Special keys are written back under the very same key, so they remain in the alarms
            // file and are not removed.
            if (contains(specialKeys, name)) {
                if (value instanceof String) {
                    alarmEditor.putString(pre + name, (String) value);
                } else if (value instanceof Integer) {
                    alarmEditor.putInt(pre + name, (Integer) value);
                } else if (value instanceof Long) {
                    alarmEditor.putLong(pre + name, (Long) value);
                } else if (value instanceof Float) {
                    alarmEditor.putFloat(pre + name, (Float) value);
                } else if (value instanceof Boolean) {
                    alarmEditor.putBoolean(pre + name, (Boolean) value);
                } else if (value instanceof Set) {
                    alarmEditor.putStringSet(pre + name, alarmPrefs.getStringSet(key, null));
                } else {
                    throw new IllegalStateException("Illegal type of value " + value + " from Preference " + name);
                }
            } else {
                // Names in snoozeKeys go to snooze 0, all others to the alarm level (-1); each
                // converted key is then staged for removal from the alarms file.
                int link;
                if (contains(snoozeKeys, name)) {
                    link = 0;
                } else {
                    link = -1;
                }
                if (value instanceof String) {
                    mPrefManager.setString(name, (String) value, alarmIndex, link);
                } else if (value instanceof Integer) {
                    mPrefManager.setInt(name, (Integer) value, alarmIndex, link);
                } else if (value instanceof Long) {
                    mPrefManager.setLong(name, (Long) value, alarmIndex, link);
                } else if (value instanceof Float) {
                    mPrefManager.setFloat(name, (Float) value, alarmIndex, link);
                } else if (value instanceof Boolean) {
                    mPrefManager.setBoolean(name, (Boolean) value, alarmIndex, link);
                } else if (value instanceof Set) {
                    mPrefManager.setStringSet(name, alarmPrefs.getStringSet(key, null), alarmIndex, link);
                } else if (value == null) {
                    mPrefManager.setString(name, null, alarmIndex, link);
                } else {
                    throw new IllegalStateException("Illegal type of value " + value + " from Preference " + name + " (" + key + ")");
                }
                alarmEditor.remove(key);
            }
        }
    }

    /**
     * Exact, case-sensitive match; an empty array returns false.
     */
    private boolean contains(String[] stringArray, String key) {
        for (String s : stringArray) {
            if (s.equals(key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * <code>true</code> if string str contains a string of the array
     */
    private boolean isPartOfStringOfArrayInString(String[] stringArray, String str) {
        // Substring test, so a key containing RingtoneUri also matches the shorter entry Uri.
        for (String s : stringArray) {
            if (str.contains(s)) {
                return true;
            }
        }
        return false;
    }
}
