/*
 * Routes debug messages, exception traces and preference dumps through d, which hands them to act;
 * act's body is empty, so none of these calls store or print anything. addPreferences walks each
 * file in PREFS plus the default preferences file and emits one message per key. getLogfile only
 * builds a File path for the log name under the app's external files directory.
 */
package com.cyrovik.wecker;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Log_ {

    private static final String TAG = "Log_";

    /**
     * name of file in which logs are stored
     */
    public static final String fileName = "servies.log";
    private static final long maxSize = 7 * 1000 * 1000;

    /**
     * Name of all preferences files
     */
    public final static String[] PREFS = {"com.cyrovik.prefs", "com.cyrovik.alarms", "com.cyrovik.schlummern", "com.cyrovik.wear", "com.cyrovik.wetter"};

    /**
     * Uses the fixed tag WECKER.
     */
    @Deprecated
    public static void d(String msg, Context context) {
        d("WECKER", msg, context);
    }

    public static void d(String tag, String msg, Context context) {
        act(tag, msg, context);
    }

    /**
     * Logs all current preferences
     */
    public static void addPreferences(Context context) {
        // Copied into an ArrayList because the list from Arrays.asList has a fixed size, so add
        // would throw.
        List<String> preferenceNames = new ArrayList<>(Arrays.asList(PREFS));
        // <package>_preferences is the file behind getDefaultSharedPreferences, so the default
        // preferences are dumped too.
        preferenceNames.add(context.getPackageName() + "_preferences");

        for (String prefName : preferenceNames) {
            SharedPreferences pref = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);

            Map<String, ?> map = pref.getAll();
            Set<String> settings = map.keySet();

            d("PREFERENCES", prefName, context);

            for (String key : settings) {
                Object value = map.get(key);
                d("P:", key + ": " + value, context);
            }
        }
        d("P:", "---------------PREFRENCES ENDE---------------------", context);
    }

    public static File getLogfile(Context context) {
        // getExternalFilesDir can return null when external storage is unavailable; the File is
        // then resolved from the file name alone.
        File dir = context.getExternalFilesDir(null);

        return new File(dir, fileName);
    }

    /**
     * Logs the stack trace of an exception
     *
     * @param e Exception to log
     */
    public static void e(Throwable e, Context context) {
        StringWriter strW = new StringWriter();
        // The full trace, including any causes, is captured as a single message string.
        e.printStackTrace(new PrintWriter(strW));
        d("EXCEPTION", strW.toString(), context);
    }

    /**
     * Does nothing.
     *
     * @param tag     Tag for log entry
     * @param message Message to log.
     * @deprecated does nothing
     */
    @Deprecated
    public static void act(String tag, String message, Context context) {
    }
}
