/*
 * Static helpers that read app settings from the "com.cyrovik.prefs" preferences: the language
 * choice and the 24-hour clock flag. They also map language codes to a Locale and list the
 * required permissions.
 */
package com.cyrovik.wecker;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateFormat;

import java.util.Locale;

public class SettingsUtils {
	public static String getLanguage(Context context) {
		String lang = context.getSharedPreferences("com.cyrovik.prefs", Context.MODE_PRIVATE).getString("SPRACHE", "def");
		// "def" is the default when no language is stored. It and "Automatisch" fall back to the
		// system language, and any other stored string is returned unchanged.
		if (lang.equals("def") || lang.equals("Automatisch")) {
			lang = getSystemLanguage();
		}
		else {
			Log_.d("Sprache:"+lang, context);
		}
		return lang;
	}
	public static boolean uses24HourClock(Context context) {
		SharedPreferences preferences = context.getSharedPreferences("com.cyrovik.prefs", Context.MODE_PRIVATE);
		// A stored "24h" value wins. Without one, the device's own 24-hour setting is used.
		return preferences.getBoolean("24h", DateFormat.is24HourFormat(context));
	}

	private static String getSystemLanguage() {
		String systemLang = Locale.getDefault().getLanguage();
		// Any system language other than German yields "en".
		if (systemLang.equals(Locale.GERMAN.getLanguage()))
			return "de";
		else
			return "en";
	}
	public static Locale toLocale(String language) {
		if (language.equals("de")) {
			return Locale.GERMAN;
		} else if (language.equals("en")) {
			return Locale.ENGLISH;
		}else {
			// A code other than "de" or "en" gives null, so callers must handle a missing Locale.
			return null;
		}
	}

	public static final String[] REQUIRED_PERMISSIONS = new String[] {
			Manifest.permission.READ_CALENDAR,
			Manifest.permission.READ_CONTACTS,
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION,
			Manifest.permission.READ_CALL_LOG,
			Manifest.permission.READ_SMS,
			Manifest.permission.READ_EXTERNAL_STORAGE
	};
}
