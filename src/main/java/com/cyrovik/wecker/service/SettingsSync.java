/*
 * Copies SharedPreferences files to the Wearable data layer and writes received DataMaps back into
 * preferences. The static helpers start the service with an Intent. With no "id" extra,
 * onConnected publishes three whole preference files; with an id and an action, it publishes only
 * that alarm's keys under a path chosen by the action. In both directions getType picks the typed
 * getter and putter from each value's runtime class, and string sets travel as String arrays.
 * saveDataMap, putPref and putAlarm go the other way, from DataMap entries into an Editor.
 */
package com.cyrovik.wecker.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.cyrovik.wecker.ContextWrapper;
import com.cyrovik.wecker.Log_;
import com.cyrovik.wecker.MyApplication;
import com.cyrovik.wecker.Var;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class SettingsSync extends PlayService {
    private static final String TAG = "SettingsSync";
    /**
     * Type tags that getType returns and that every converter compares with equals. The string-set
     * tag covers both a Set from preferences and a String array from a DataMap.
     */
    private static final String TYPE_STRING = "string";
    private static String TYPE_BOOLEAN = "boolean";
    private static String TYPE_LONG = "long";
    private static String TYPE_FLOAT = "float";
    private static String TYPE_INTEGER = "integer";
    private static String TYPE_STRING_SET = "stringset";


    public SettingsSync() {
        super("SettingsSync");
    }

    /**
     * Starts the service without extras, so onConnected finds no id and publishes all three files.
     * startService can throw IllegalStateException, for example when a background start is not
     * allowed; the sync is then dropped after the trace is printed.
     */
    public static void sync(Context context) {
        try {
            context.startService(new Intent(context, SettingsSync.class));
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onConnected() {
        Log_.d(TAG, "SettingsSync onConnected", this);
        Intent intent = getIntent();
        // -165 is only a marker for an absent extra: sync puts no id, and every alarm helper puts
        // one.
        int id = intent.getIntExtra("id", -165);
        // Without an alarm id all settings are synced
        if (id == -165) {
            syncAll();
        } else {
            syncAlarm();
        }
    }

    private void syncAll() {
        Log.i(TAG, "syncAll");
        // Each preference file becomes its own request and path, and all three are handed to
        // sendDatasAndFinish together.
        List<PutDataMapRequest> allData = new ArrayList<>();
        // The default preferences file is sent under the path alias "com.cyrovik.prefs", so the path
        // does not depend on the package name. The real file name still travels in "prefName".
        allData.add(putSettingsInPutDataMapRequest(getPackageName() + "_preferences", "com.cyrovik.prefs", this));
        // With null for newpref, the file name itself is used as the path suffix.
        allData.add(putSettingsInPutDataMapRequest("com.cyrovik.wear", null, this));
        allData.add(putSettingsInPutDataMapRequest("com.cyrovik.alarms", null, this));
        sendDatasAndFinish(allData);
    }

    private void syncAlarm() {
        Intent intent = getIntent();
        // This branch runs only when the id extra was present, so the -1 default is not reached
        // from the helpers.
        int id = intent.getIntExtra("id", -1);
        int action = intent.getIntExtra("action", -1);

        String pathName = null;

        // Action codes match the callers: ACTION_ADD from addAlarm, ACTION_CHANGE from changeAlarm,
        // ACTION_DELETE from deleteAlarm.
        if (action == Var.ACTION_ADD) {
            pathName = Var.STRING_SYNC_ACTION_ADD_HANDHELD;
        } else if (action == Var.ACTION_CHANGE) {
            pathName = Var.STRING_SYNC_ACTION_CHANGED_HANDHELD;
        } else if (action == Var.ACTION_DELETE) {
            pathName = Var.STRING_SYNC_ACTION_DELETE_HANDHELD;
        }

        // There is one data item per alarm. For id 7 with ACTION_CHANGE, the path is
        // STRING_SYNC_ACTION_CHANGED_HANDHELD followed by "/7".
        PutDataMapRequest putRequest = PutDataMapRequest.create(pathName + "/" + id);
        DataMap datamap = putRequest.getDataMap();
        // The timestamp makes the item differ on every send, even when no alarm value changed. The
        // id and action are also carried inside the data, not only in the path.
        datamap.putLong("time", System.currentTimeMillis());
        datamap.putInt("AlarmId", id);
        datamap.putInt("alarmAction", action);

        SharedPreferences prefs = getSharedPreferences("com.cyrovik.alarms", MODE_PRIVATE);
        Map<String, ?> all = prefs.getAll();
        Set<String> allKeys = all.keySet();
        for (String key : allKeys) {
            // Alarm values are stored in com.cyrovik.alarms under keys that start with "Alarm"
            // followed by the id and no further digit.
            if (key.matches("Alarm" + id + "(\\D.*)?")) {
                putKeyInMap(prefs, key, datamap);
            }
        }

        sendDataAndFinish(putRequest);
    }

    /**
     * Copies one preference into the DataMap under the same key. The getter is chosen from the
     * runtime type of the stored value, and a string set is stored as a String array.
     */
    private static void putKeyInMap(SharedPreferences prefs, String key, DataMap datamap) {
        String type = getType(prefs, key);
        if (type.equals(TYPE_STRING)) {
            datamap.putString(key, prefs.getString(key, ""));
        } else if (type.equals(TYPE_BOOLEAN)) {
            datamap.putBoolean(key, prefs.getBoolean(key, false));
        } else if (type.equals(TYPE_FLOAT)) {
            datamap.putFloat(key, prefs.getFloat(key, 0));
        } else if (type.equals(TYPE_INTEGER)) {
            datamap.putInt(key, prefs.getInt(key, 0));
        } else if (type.equals(TYPE_LONG)) {
            datamap.putLong(key, prefs.getLong(key, 0));
        } else if (type.equals(TYPE_STRING_SET)) {
            Set<String> stringSet = prefs.getStringSet(key, null);
            datamap.putStringArray(key, stringSet.toArray(new String[stringSet.size()]));
        } else {
            Log.e(TAG, "Unknown type " + type);
        }
    }

    /**
     * Builds one request holding every entry of prefName. No slash is inserted, so "com.cyrovik.wear"
     * gives the path "/mrk/sprechenderwecker/settingscom.mrk.wear".
     */
    private static PutDataMapRequest putSettingsInPutDataMapRequest(String prefName, String newpref, Context context) {
        // newpref, when given, replaces prefName only in the path; the file is still opened by
        // prefName.
        PutDataMapRequest putRequest = PutDataMapRequest.create(Var.STRING_SYNC_SETTINGS + (newpref == null ? prefName : newpref));
        DataMap map = putRequest.getDataMap();
        map.clear();
        // A new timestamp on each call makes the request differ from the last one, even when no
        // preference changed.
        map.putLong("time", new Date().getTime());

        SharedPreferences prefs = context.getSharedPreferences(prefName, MODE_PRIVATE);
        Map<String, ?> all = prefs.getAll();
        Set<String> allKeys = all.keySet();
        // saveDataMap reads this entry to choose which file to write.
        map.putString("prefName", prefName);
        for (String key : allKeys) {
            String type = getType(prefs, key);
            // An entry of unknown type is logged and skipped, so it does not stop the rest of the
            // file.
            if (type == null) {
                Log_.d(TAG, "Unknown type for key " + key, context);
                continue;
            }
            if (type.equals(TYPE_STRING)) {
                map.putString(key, prefs.getString(key, ""));
            } else if (type.equals(TYPE_BOOLEAN)) {
                map.putBoolean(key, prefs.getBoolean(key, false));
            } else if (type.equals(TYPE_FLOAT)) {
                map.putFloat(key, prefs.getFloat(key, 0));
            } else if (type.equals(TYPE_INTEGER)) {
                map.putInt(key, prefs.getInt(key, 0));
            } else if (type.equals(TYPE_LONG)) {
                map.putLong(key, prefs.getLong(key, 0));
            } else if (type.equals(TYPE_STRING_SET)) {
                Set<String> stringSet = prefs.getStringSet(key, null);
                map.putStringArray(key, stringSet.toArray(new String[stringSet.size()]));
            } else {
                Log.e(TAG, "Unknown type " + type);
            }
        }
        return putRequest;
    }

    /**
     * Looks the key up in the map from getAll, so the type is that of the value stored now.
     */
    private static String getType(SharedPreferences prefs, String key) {
        return getType(prefs.getAll().get(key));
    }

    private static String getType(DataMap dataMap, String key) {
        return getType(dataMap.get(key));
    }

    /**
     * Maps a value to a tag by instanceof; null or any other class is logged and gives null. Both
     * Set and String[] give TYPE_STRING_SET, so a set sent as an array comes back as a set.
     */
    private static String getType(Object object) {
        if (object instanceof String) {
            return TYPE_STRING;
        } else if (object instanceof Boolean) {
            return TYPE_BOOLEAN;
        } else if (object instanceof Long) {
            return TYPE_LONG;
        } else if (object instanceof Float) {
            return TYPE_FLOAT;
        } else if (object instanceof Integer) {
            return TYPE_INTEGER;
        } else if (object instanceof Set) {
            return TYPE_STRING_SET;
        } else if (object instanceof String[]) {
            return TYPE_STRING_SET;
        } else {
            Log.e(TAG, "No type found!" + object);
            return null;
        }
    }

    /**
     * Reverse of putKeyInMap: writes one DataMap entry into the editor under the same key. Nothing
     * is committed here; saveDataMap commits once after all keys.
     */
    public static void putPref(SharedPreferences prefs, SharedPreferences.Editor editor, String key, DataMap dataMap) {
        String type = getType(dataMap, key);
        if (type.equals(TYPE_STRING)) {
            editor.putString(key, dataMap.getString(key, ""));
        } else if (type.equals(TYPE_BOOLEAN)) {
            editor.putBoolean(key, dataMap.getBoolean(key, false));
        } else if (type.equals(TYPE_FLOAT)) {
            editor.putFloat(key, dataMap.getFloat(key, 0));
        } else if (type.equals(TYPE_INTEGER)) {
            editor.putInt(key, dataMap.getInt(key, 0));
        } else if (type.equals(TYPE_LONG)) {
            editor.putLong(key, dataMap.getLong(key, 0L));
        } else if (type.equals(TYPE_STRING_SET)) {
            // The array is rebuilt as a HashSet, so duplicate strings collapse and their order is
            // lost.
            Set<String> strings = new HashSet<>();
            strings.addAll(Arrays.asList(dataMap.getStringArray(key)));
            editor.putStringSet(key, strings);
        } else {
            Log.e(TAG, "Unknown type " + type);
        }
    }

    /**
     * Sends ACTION_DELETE, which syncAlarm publishes under the alarmdeleted path.
     */
    public static void deleteAlarm(Context context, int id) {
        Intent intent = new Intent(context, SettingsSync.class);
        intent.putExtra("id", id);
        intent.putExtra("action", Var.ACTION_DELETE);
        context.startService(intent);
    }

    /**
     * With ACTION_ADD, syncAlarm publishes this alarm's keys under the add path.
     */
    public static void addAlarm(Context context, int id) {
        Intent intent = new Intent(context, SettingsSync.class);
        intent.putExtra("id", id);
        intent.putExtra("action", Var.ACTION_ADD);
        context.startService(intent);
    }

    public static void changeAlarm(Context context, int id) {
        Intent intent = new Intent(context, SettingsSync.class);
        intent.putExtra("id", id);
        intent.putExtra("action", Var.ACTION_CHANGE);
        context.startService(intent);
    }

    /**
     * Works like putPref but stores the value under newKey, so an entry can be saved under another
     * name. The caller must commit the editor.
     */
    public static void putAlarm(SharedPreferences prefs, SharedPreferences.Editor editor, String key, DataMap dataMap, String newKey) {
        String type = getType(dataMap, key);
        if (type.equals(TYPE_STRING)) {
            editor.putString(newKey, dataMap.getString(key, ""));
        } else if (type.equals(TYPE_BOOLEAN)) {
            editor.putBoolean(newKey, dataMap.getBoolean(key, false));
        } else if (type.equals(TYPE_FLOAT)) {
            editor.putFloat(newKey, dataMap.getFloat(key, 0));
        } else if (type.equals(TYPE_INTEGER)) {
            editor.putInt(newKey, dataMap.getInt(key, 0));
        } else if (type.equals(TYPE_LONG)) {
            editor.putLong(newKey, dataMap.getLong(key, 0L));
        } else if (type.equals(TYPE_STRING_SET)) {
            Set<String> strings = new HashSet<>();
            strings.addAll(Arrays.asList(dataMap.getStringArray(key)));
            editor.putStringSet(newKey, strings);
        } else {
            Log.e(TAG, "Unknown type " + type);
        }
    }

    /**
     * Writes every DataMap entry into the file named by "prefName", including the "time" and
     * "prefName" entries themselves. A missing "prefName" gives the file "NULL". The alias
     * "com.cyrovik.prefs" maps back to the default preferences file.
     */
    public static void saveDataMap(DataMap dataMap, Context context) {
        Set<String> allKeys = dataMap.keySet();
        String pref = dataMap.getString("prefName", "NULL");
        if (Objects.equals(pref, "com.cyrovik.prefs")) {
            pref = context.getPackageName() + "_preferences";
        }
        SharedPreferences prefs = context.getSharedPreferences(pref, MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : allKeys) {
            putPref(prefs, editor, key, dataMap);
        }
        // commit writes all entries together and blocks until the file is saved.
        editor.commit();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Attaches a context wrapped with the locale that Var.getLocaleFromString gives for
        // MyApplication.language.
        super.attachBaseContext(ContextWrapper.wrap(newBase, Var.getLocaleFromString(MyApplication.language)));
    }
}
