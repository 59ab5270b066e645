package com.cyrovik.wecker;

import android.content.Context;
import android.content.SharedPreferences;

public class AlarmPreferences{
	private Context context;
	private SharedPreferences prefs;
	
	/*
	 * Keys:
	 * AlarmXSNOOZEYPREFNAME, AlarmXPREFNAME for alarm X >= 0 (branch com.cyrovik.alarms)
	 * SNOOZEYPREFNAME for X < 0 (branch com.cyrovik.prefs)
	 * AlarmLINKXSNOOZEY, SNOOZEYLINK: snooze box linked to box Y
	 * NAME alone in com.cyrovik.prefs: global value
	 */
	public AlarmPreferences(Context context) {
		this.context = context;
		prefs = context.getSharedPreferences("com.cyrovik.prefs",Context.MODE_PRIVATE);
	}
	
	/**
	 * Example: alarm 3, index 0 reads "AlarmLINK3SNOOZE0" from com.cyrovik.alarms. A negative id reads
	 * "SNOOZE0LINK" from com.cyrovik.prefs.
	 */
	public int getSnoozeValue(int id, int index) {//get linked box for alarm id, global if id < 0
		SharedPreferences p = getPrefs(id);
		int linkedIndex = p.getInt(snoozeKey(id, index), 0);
		// For index 0, a missing value or 0 means no link (-1). For other indexes, 0 links to box
		// 0.
		if (linkedIndex == 0 && index == 0) {//no link set for box 0
			linkedIndex = -1;
		}
		return linkedIndex;
	}
	
	private SharedPreferences getPrefs(int alarmId) {//get prefsbranch
		if (alarmId >= 0) {
			return context.getSharedPreferences("com.cyrovik.alarms",Context.MODE_PRIVATE);
		}
		else {
			return context.getSharedPreferences("com.cyrovik.prefs", Context.MODE_PRIVATE);
		}
	}
	
	private String snoozeKey(int alarmId, int index) {
		if (alarmId >= 0) {
			return "AlarmLINK"+alarmId+"SNOOZE"+index;
		}
		else {
			return "SNOOZE"+index+"LINK";
		}
	}
	
	/**
	 * Both ids negative means no prefix applies.
	 */
	private String preferenceKey(int alarmId, int index) {
		if (alarmId >= 0 && index >= 0) {//Pref branch alarms
			return "Alarm"+alarmId+"SNOOZE"+index+"PREF";
		}
		else if (index >= 0){//Pref branch prefs
			return "SNOOZE"+index+"PREF";
		}
		else if (alarmId >= 0) {//Pref branch alarms
			return "Alarm"+alarmId+"PREF";
		}
		else//error
		return "";
	}
	
	/**
	 * Order: linked or given box key, then the alarm-wide key, then the global value, then
	 * defaultValue. Example for alarm 3, box 1 linked to 2, "Vol": "Alarm3SNOOZE2PREFVol", then
	 * "Alarm3PREFVol", then "Vol" in com.cyrovik.prefs.
	 */
	public int getAlarmValue(String valueName, int defaultValue, int alarmId, int index) {
		int linkedIndex = getSnoozeValue(alarmId, index);
		// -1 keeps the given index.
		if (linkedIndex != -1) {//wenn box gesetzt nimm die für weiter
			index = linkedIndex;
		}
		String key = preferenceKey(alarmId, index);
		SharedPreferences p = getPrefs(alarmId);
		return p.getInt(key+valueName, getFallbackValue(valueName, defaultValue, alarmId));
	}
	
	public int getGlobalValue(String valueName, int defaultValue) {
		return prefs.getInt(valueName, defaultValue);
	}
	
	private int getFallbackValue(String valueName, int defaultValue, int alarmId) {
		SharedPreferences p = getPrefs(alarmId);
		// The fallback chain is read eagerly, even when the first key exists.
		return p.getInt(preferenceKey(alarmId, -1)+valueName, getGlobalValue(valueName, defaultValue));
	}
}
