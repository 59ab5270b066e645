/*
 * Sets up process-wide state at app start: the language, a premium flag worked out from two stored
 * preference values, the ad consent status, and notification channels on Android O and later.
 * onCreate also compares a saved app version against 158 and passes any stored version other than
 * 158 to AppUpdater so stored preferences can be migrated. The static fields language,
 * consentStatus and birne are written here and by setConsentStatus. makePremium writes the two
 * values that a later onCreate checks. readDebugPreferences and getType turn a text dump of marker
 * lines back into preference files.
 */
package com.cyrovik.wecker;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.cyrovik.wecker.dialog.ConsentStatus;
import com.cyrovik.wecker.helper.NotificationHelper;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MyApplication extends MultiDexApplication {

    public static final boolean DEBUG = false;
    private static final String TAG = "MyApplication";
    public static String language;
    public static ConsentStatus consentStatus;
    /**
     * Starts false and is set to true only in onCreate, once it finds the values written by
     * makePremium; nothing in this class sets it back to false.
     */
    public static boolean birne = false;
    /**
     * Line markers for readDebugPreferences: a line containing PREFERENCE_STRING opens the
     * preference file named after the marker, and a line containing KEY_STRING holds a key up to
     * DIVIDER_STRING and its value after it.
     */
    private static final String PREFERENCE_STRING = "PREFERENCES------";
    private static final String KEY_STRING = "P:------";
    private static final String DIVIDER_STRING = ": ";

    private static final String TYPE_STRING = "string";
    private static final String TYPE_BOOLEAN = "boolean";
    private static final String TYPE_INTEGER = "integer";
    private static final String TYPE_FLOAT = "float";
    private static final String TYPE_LONG = "long";
    private static final String TYPE_STRING_SET = "stringset";

    public MyApplication() {

    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate");
        language = Var.getSprache(MyApplication.this);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MyApplication.this);
        // The default of 5 means a missing entry can never equal the 746 that the premium check
        // needs.
        int apfelsalat = prefs.getInt("apfelsalat", 5);
        // The version is looked up in the default preferences first, then in a separate private
        // file; -1 means neither file holds one.
        int lastAppVersion = prefs.getInt("lastAppVersion", -1);
        if (lastAppVersion == -1) {
            SharedPreferences appSpecificPrefs = getSharedPreferences(
                    "com.cyrovik.prefs",
                    Context.MODE_PRIVATE);
            lastAppVersion = appSpecificPrefs.getInt("lastAppVersion", -1);
        }
        // Default preferences that are empty and have no version count as a fresh install: -1 is
        // kept and only 158 gets written below, without running AppUpdater.
        if (lastAppVersion == -1
                && !prefs.getAll().keySet().isEmpty()) {
            // Einstellungen vorhanden, aber keine Version gespeichert: Update von einer alten Version
            lastAppVersion = 0;
        }
        String startTim = prefs.getString("startTim", "NULL");
        String s;
        // The build ID is hashed the same way makePremium does, so a stored startTim matches only
        // on the build that wrote it, or when it holds the hash of NOTHING; apfelsalat must also
        // equal 746.
        if (Build.ID != null && !Build.ID.isEmpty()) {
            s = Build.ID;
        } else {
            s = "NOTHING";
        }
        String hash = getHash(s);
        String nothingHash = getHash("NOTHING");
        if ((startTim.equals(hash) || startTim
                .equals(nothingHash)) && apfelsalat == 746) {
            // Premium ist freigeschaltet
            birne = true;

        }
        // Any stored version other than 158, including the 0 chosen above for old installs,
        // becomes the start version for AppUpdater.updateApp.
        if (lastAppVersion == -1) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("lastAppVersion", 158);
            editor.commit();
        } else if (lastAppVersion != 158) {
            AppUpdater appUpdater = new AppUpdater(MyApplication.this);
            appUpdater.updateApp(lastAppVersion, 158);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationHelper.createNotificationChannels(this);
        }
        checkAds();
    }

    /**
     * Loads consentStatus from the int stored under "ads", defaulting to UNKNOWN's ordinal; a
     * stored value other than 0, 1 or 2 makes getConsentStatus(int) throw IllegalArgumentException
     * out of onCreate.
     */
    public void checkAds() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MyApplication.this);
        int consentInt = prefs.getInt("ads", ConsentStatus.UNKNOWN.ordinal());
        consentStatus = getConsentStatus(consentInt);
    }

    /**
     * Maps each status to the int stored under "ads"; getConsentStatus(int) is its inverse, so the
     * two switches have to change together.
     */
    private static int getConsentStatus(ConsentStatus consentStatus) {
        switch (consentStatus) {
            case UNKNOWN:
                return 0;
            case PERSONALIZED:
                return 1;
            case NON_PERSONALIZED:
                return 2;
            default:
                throw new IllegalArgumentException();
        }
    }

    private ConsentStatus getConsentStatus(int value) {
        switch (value) {
            case 0:
                return ConsentStatus.UNKNOWN;
            case 1:
                return ConsentStatus.PERSONALIZED;
            case 2:
                return ConsentStatus.NON_PERSONALIZED;
            default:
                throw new IllegalArgumentException("illegal consent status " + value);
        }
    }

    /**
     * Hashes the text's bytes in the default charset with MD5 and writes the digest as lowercase
     * hex through BigInteger, which drops leading zero digits, so results only compare with other
     * output of this method. An empty string is returned if MD5 is unavailable.
     */
    private static String getHash(String text) {
        try {
            final MessageDigest md = MessageDigest.getInstance("MD5");
            final byte[] code = md.digest(text.getBytes());
            final BigInteger bi = new BigInteger(1, code);
            return bi.toString(16);

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return "";
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Installs MultiDex before the base context is attached, so classes in secondary dex files
        // can load.
        MultiDex.install(this);
        super.attachBaseContext(base);
    }

    /**
     * Writes the two values that onCreate checks: the hash of the build ID (or of NOTHING) under
     * startTim, and 746 under apfelsalat. birne is left as it is, so the flag only turns true at
     * the next onCreate.
     */
    public static void makePremium(Context context) {
        String hash;
        if (Build.ID != null && !Build.ID.isEmpty()) {
            hash = getHash(Build.ID);
        } else {
            hash = getHash("NOTHING");
        }
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("startTim", hash);
        editor.putInt("apfelsalat", 746);
        editor.commit();
    }

    /**
     * Parses the dump line by line. Each PREFERENCE_STRING line commits the previous editor, then
     * opens and clears the named private file, so its old contents are replaced. A KEY_STRING line
     * splits at the first ": ", so "P:------alarm: 7" stores int 7 under key alarm. Values typed
     * as string sets are skipped.
     */
    private void readDebugPreferences(String filecontents) {
        String[] lines = filecontents.split("\n");
        SharedPreferences.Editor editor = null;
        for (String line : lines) {
            if (line.contains(PREFERENCE_STRING)) {
                int index = line.indexOf(PREFERENCE_STRING);
                if (editor != null) {
                    editor.commit();
                }
                editor = getSharedPreferences(line.substring(index + PREFERENCE_STRING.length()),
                        Context.MODE_PRIVATE).edit();
                editor.clear();
            } else if (line.contains(KEY_STRING)) {
                int index = line.indexOf(KEY_STRING);
                int indexDivider = line.indexOf(DIVIDER_STRING);
                String key = line.substring(index + KEY_STRING.length(), indexDivider);
                String value = line.substring(indexDivider + DIVIDER_STRING.length());
                String type = getType(value);
                switch (type) {
                    case TYPE_STRING:
                        editor.putString(key, value);
                        break;
                    case TYPE_BOOLEAN:
                        editor.putBoolean(key, Boolean.valueOf(value));
                        break;
                    case TYPE_INTEGER:
                        editor.putInt(key, Integer.valueOf(value));
                        break;
                    case TYPE_LONG:
                        editor.putLong(key, Long.valueOf(value));
                        break;
                    case TYPE_FLOAT:
                        editor.putFloat(key, Float.valueOf(value));
                        break;
                    case TYPE_STRING_SET:
                        break;
                    default:
                        throw new IllegalStateException("invalid type " + type);
                }

            }
        }
        if (editor != null) {
            editor.commit();
        }
    }

    /**
     * Picks the first type the text parses as, in the order boolean, int, long, float:
     * "3000000000" overflows int and becomes long, and "1.5" becomes float. Other text that
     * contains "]" counts as a string set; anything else is a plain string.
     */
    private String getType(String string) {
        if (string.equals("true") || string.equals("false")) {
            return TYPE_BOOLEAN;
        }
        try {
            Integer.valueOf(string);
            return TYPE_INTEGER;
        } catch (NumberFormatException e) {
            try {
                Long.valueOf(string);
                return TYPE_LONG;
            } catch (NumberFormatException e1) {

                try {
                    Float.valueOf(string);
                    return TYPE_FLOAT;
                } catch (NumberFormatException e2) {
                    if (string.contains("]")) {
                        return TYPE_STRING_SET;
                    } else {
                        return TYPE_STRING;
                    }
                }
            }
        }

    }

    /**
     * Stores the status as its int code and updates the static field too, so checkAds and later
     * reads agree without a restart.
     */
    public static void setConsentStatus(Context context, ConsentStatus consentStatus) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("ads", getConsentStatus(consentStatus));
        editor.commit();
        MyApplication.consentStatus = consentStatus;
    }
}
