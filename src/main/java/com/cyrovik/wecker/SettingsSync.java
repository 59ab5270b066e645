/*
 * Copies SharedPreferences to and from Wearable data items. When the service is started without an
 * "id" extra (startSync), onApiConnected sends one item for each of the two settings files. When
 * started with an "id" and an "action" (the notify methods), it sends one item holding only that
 * alarm's keys. putSettingValue and typeOf map each stored value to a typed DataMap entry by its
 * runtime class. saveDataMap does the reverse on receipt: it replaces the preference file named in
 * the map with the map's entries.
 */
package com.cyrovik.wecker;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.util.Log;

import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.PutDataMapRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A service to sync all settings and alarm values with the watch.
 * 
 */
public class SettingsSync extends MessageService {
	
	/**
	 * Type tags shared by typeOf and both copy loops; the string type uses the literal "string"
	 * instead of a constant.
	 */
	private static String TYPE_BOOLEAN = "boolean";
	private static String TYPE_INTEGER = "integer";
	private static String TYPE_FLOAT = "float";
	private static String TYPE_LONG = "long";
	private static String TYPE_STRING_SET = "stringset";

	public SettingsSync() {
		super("SettingsSync");
	}
	
	/** Start the service to sync all user settings */
	public static void startSync(Context context){
		Intent intent = new Intent(context, SettingsSync.class);
		context.startService(intent);
	}

	@Override
	protected void onApiConnected() {
		Logger.logDebug("SettingsSync onConnected", this);
		// -165 marks a missing "id" extra and selects a full settings sync. An intent whose id
		// really is -165 would also take this branch.
		int id = getIntent().getIntExtra("id", -165);
		if(id == -165){
			sendAllSettings();
		}else{
			sendAlarmUpdate();
		}
	}
	
	private void sendAllSettings(){
		List<PutDataMapRequest> items = new ArrayList<PutDataMapRequest>();
		items.add(buildSettingsItem("com.cyrovik.prefs", this));
		items.add(buildSettingsItem("com.cyrovik.wear", this));
		sendDataItems(items);
	}
	
	
	private void sendAlarmUpdate(){
		Intent intent = getIntent();
		int id = intent.getIntExtra("id", -1);
		int action = intent.getIntExtra("action", -1);
		String path = null;
		// Action codes match the notify methods: ACTION_ADD, ACTION_CHANGE, ACTION_DELETE.
		if(action == Var.ACTION_ADD){
			path = "/mrk/sprechenderwecker/action/alarmadded";
		}else if(action == Var.ACTION_CHANGE){
			path = "/mrk/sprechenderwecker/action/alarmchanged";
		}else if(action == Var.ACTION_DELETE){
			path = "/mrk/sprechenderwecker/action/alarmdeleted";
		}
		PutDataMapRequest updateRequest = PutDataMapRequest.create(path+"/"+id);
		DataMap dataMap = updateRequest.getDataMap();
		// The current time makes the item's content differ on each call, even when the alarm's
		// settings are unchanged.
		dataMap.putLong("time", System.currentTimeMillis());
		dataMap.putInt("AlarmId", id);
		dataMap.putInt("alarmAction", action);
		//add all alarm settings!
		SharedPreferences pref = getSharedPreferences("com.cyrovik.alarms", MODE_PRIVATE);
		for (String key : pref.getAll().keySet()) {
			// Keeps "Alarm5" and "Alarm5Time" for id 5, but not "Alarm51": the character after the
			// id must be a non-digit or absent.
			if(key.matches("Alarm"+id+"(\\D.*)?")){
				putSettingValue(pref, key, dataMap);
			}
		}
		sendDataItem(updateRequest);
	}
	
	private static void putSettingValue(SharedPreferences pref, String key, DataMap dataMap){
		// The type comes from the live value in the preferences, so each key is copied with its
		// own stored type and read back with a typed getter.
		String type = getSettingType(pref, key);
		if (type.equals("string")){
			dataMap.putString(key, pref.getString(key, ""));
		}
		else if(type.equals(TYPE_BOOLEAN)){
			dataMap.putBoolean(key, pref.getBoolean(key, false));
		}
		else if(type.equals(TYPE_FLOAT)){
			dataMap.putFloat(key, pref.getFloat(key, 0));
		}
		else if(type.equals(TYPE_INTEGER)){
			dataMap.putInt(key, pref.getInt(key, 0));
		}
		else if(type.equals(TYPE_LONG)){
			dataMap.putLong(key, pref.getLong(key, 0));
		}
		else if(type.equals(TYPE_STRING_SET)){
			// The set is stored as a String array; typeOf maps String[] back to the string-set
			// type, so saveDataMap restores it as a set.
			Set<String> set = pref.getStringSet(key, null);
			dataMap.putStringArray(key, set.toArray(new String[set.size()]));
		}
		else{
			Log.e("SettingsSync", "Unknown type "+type);
		}
	}
	
	/** Notify watches that an alarm was added */
	public static void notifyAlarmAdded(Context context, int id){
		Log.d("SettingsSync", "addAlarm "+id);
		Intent intent = new Intent(context, SettingsSync.class);
		intent.putExtra("id", id);
		intent.putExtra("action", Var.ACTION_ADD);
		context.startService(intent);
	}
	
	/** Notify watches that an alarm was modified */
	public static void notifyAlarmChanged(Context context, int id){
		Log.d("SettingsSync", "changeAlarm "+id);
		Intent intent = new Intent(context, SettingsSync.class);
		intent.putExtra("id", id);
		intent.putExtra("action", Var.ACTION_CHANGE);
		context.startService(intent);
	}
	
	private static PutDataMapRequest buildSettingsItem(String prefName, Context context) {
		// No separator is added, e.g. "com.cyrovik.prefs" gives
		// /mrk/sprechenderwecker/settingscom.mrk.prefs.
		PutDataMapRequest putDataReq = PutDataMapRequest.create(Var.STRING_SYNC_SETTINGS+prefName);
		DataMap dataMap = putDataReq.getDataMap();
		// "time" and "prefName" sit beside the preference keys in the same map, so saveDataMap
		// later writes both into the target file as ordinary entries. A preference key with either
		// name would be overwritten here.
		dataMap.clear();
		dataMap.putLong("time", new Date().getTime());
		
		SharedPreferences pref = context.getSharedPreferences(prefName, MODE_PRIVATE);
		Set<String> keys = pref.getAll().keySet();
		dataMap.putString("prefName", prefName);
		for (String key : keys) {
			putSettingValue(pref, key, dataMap);
		}
		
		return putDataReq;
	}
	
	private static String getSettingType(SharedPreferences pref, String key){
		return typeOf(pref.getAll().get(key));
	}
	
	private static String getDataMapType(DataMap dataMap, String key){
		return typeOf(dataMap.get(key));
	}
	
	/**
	 * Checks the value's runtime class. A Set and a String[] both map to the string-set tag. Null
	 * or any other class logs an error and returns null.
	 */
	private static String typeOf(Object value){
		if(value instanceof String){
			return "string";
		}else if(value instanceof Boolean){
			return TYPE_BOOLEAN;
		}else if(value instanceof Long){
			return TYPE_LONG;
		}else if(value instanceof Float){
			return TYPE_FLOAT;
		}else if(value instanceof Integer){
			return TYPE_INTEGER;
		}else if(value instanceof Set<?>){
			return TYPE_STRING_SET;
		}else if(value instanceof String[]){
			return TYPE_STRING_SET;
		}else{
			Log.e("SettingsSync", "No type found!");
			return null;
		}
	}
	
	/** Save a dataMap and write it to the shared preferences 
	 * @param dataMap the map to write*/
	public static void saveDataMap(DataMap dataMap, Context context){
		// When "prefName" is missing, the target file is "NULL". clear() removes every existing
		// key before the map's entries are written, so the file ends up holding exactly what the
		// map carried. commit() writes synchronously.
		Log.i("SettingsSync", "saveDataMap ");
		Set<String> keys = dataMap.keySet();
		String prefName = dataMap.getString("prefName", "NULL");
		Editor editor = context.getSharedPreferences(prefName, MODE_PRIVATE).edit();
		editor.clear();
		for (String key : keys) {
			String type = getDataMapType(dataMap, key);
			if (type.equals("string")){
				editor.putString(key, dataMap.getString(key, ""));
			}else if(type.equals(TYPE_BOOLEAN)){
				editor.putBoolean(key, dataMap.getBoolean(key, false));
			}else if(type.equals(TYPE_FLOAT)){
				editor.putFloat(key, dataMap.getFloat(key, 0));
			}else if(type.equals(TYPE_INTEGER)){
				editor.putInt(key, dataMap.getInt(key, 0));
			}else if(type.equals(TYPE_LONG)){
				editor.putLong(key, dataMap.getLong(key, 0));
			}else if(type.equals(TYPE_STRING_SET)){
				// Copies the received array into a HashSet, because putStringSet takes a Set and
				// duplicate entries collapse.
				Set<String> hSet = new HashSet<String>();
				hSet.addAll(Arrays.asList(dataMap.getStringArray(key)));
				editor.putStringSet(key, hSet);
			}else{
				Log.e("SettingsSync", "Unknown type "+type);
			}
		}
		editor.commit();
	}

}
