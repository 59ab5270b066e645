/*
 * Holds shared constants: preference file names and keys, default values, sync paths, play modes,
 * theme colors and unit codes, plus a few static helpers that read the default SharedPreferences.
 * The language helpers call each other in a chain. getIsoTTS takes either the app language from
 * getSprache or a separate text-to-speech language setting, turns it into a Locale, and returns
 * that Locale's language code. getSprache falls back to getDefaultSprache when the stored value
 * means "automatic". Every member is static, so no instance state is shared, and the helpers read
 * preferences afresh on each call, so they need no call order.
 */
package com.cyrovik.wecker;

import android.Manifest;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Only static members are declared, so the class is used through its name and never needs an
 * instance.
 */
public class Var {
    /**
     * Values stored under the STRING_SPRACHE key. SPRACHE_DEFAULT, like DEFAULT_SPRACHE further
     * down, makes getSprache follow the device language instead of a fixed one.
     */
    final public static String SPRACHE_DEUTSCH = "de";
    final public static String SPRACHE_ENGLISCH = "en";
    final public static String SPRACHE_DEFAULT = "def";

    /**
     * These hold the same text as SPRACHE_DEUTSCH and SPRACHE_ENGLISCH, so a value compared
     * against either pair matches both.
     */
    final public static String STRING_DEUTSCH = "de";
    final public static String STRING_ENGLISCH = "en";

    /**
     * Same text as BACKGROUND_NONE, so both constants match the same stored value.
     */
    final public static String STRING_NONE = "none";

    /**
     * Sentinel values. DEFAULT_CODE and DEFAULT_LONG_ERROR are both -1, and DEFAULT_TIME is 0.
     */
    final public static int DEFAULT_CODE = -1;
    final public static long DEFAULT_TIME = 0;
    final public static long DEFAULT_LONG_ERROR = -1;

    /**
     * Request code kept together with the permission list below.
     */
    final public static int REQUEST_CODE_PERMISSIONS = 5672;
    /**
     * Five permission names from android.Manifest.permission. All five are runtime ("dangerous")
     * permissions on Android 6.0 and later, so the platform only grants them through a request at
     * run time.
     */
    final public static String[] WECKER_PERMISSIONS = {
            Manifest.permission.READ_CALENDAR,
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Names of SharedPreferences files. getPrefFiles returns only the first three of these, plus
     * the platform default file.
     */
    public final static String STRING_PREF = "com.cyrovik.prefs";
    public final static String STRING_PREF_ALARMS = "com.cyrovik.alarms";
    public final static String STRING_PREF_WEAR = "com.cyrovik.wear";
    public final static String STRING_PREF_SCHLUMMER = "com.cyrovik.schlummern";
    public final static String STRING_PREF_WETTER = "com.cyrovik.wetter";
    public final static String STRING_PREF_NAME = "prefName";

    /**
     * Returns exactly four file names in a fixed order: STRING_PREF, STRING_PREF_ALARMS,
     * STRING_PREF_WEAR, then the name of the default preferences file. STRING_PREF_SCHLUMMER,
     * STRING_PREF_WETTER and STRING_PREF_NAME are not in the list.
     */
    public static String[] getPrefFiles(Context context) {
        List<String> prefs = new ArrayList<>();
        prefs.add(STRING_PREF);
        prefs.add(STRING_PREF_ALARMS);
        prefs.add(STRING_PREF_WEAR);
        // PreferenceManager.getDefaultSharedPreferencesName exists only from API 24 (N). Below
        // that, the name is built the same way by hand from the context's package name. For a
        // package "a.b" that gives "a.b_preferences".
        String defaultPref = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) ? PreferenceManager.getDefaultSharedPreferencesName(context) : context.getPackageName() + "_preferences";
        prefs.add(defaultPref);
        // The target array is created at the list's exact size, so toArray fills it and returns it
        // directly.
        return prefs.toArray(new String[prefs.size()]);
    }

    /**
     * Returns the stored app language unchanged when one is set. When the value is missing, "def"
     * or "Automatisch", it returns the device-based choice instead. Example: a stored "en" returns
     * "en" even on a German device.
     */
    public static String getSprache(Context context) {
        // A missing key yields SPRACHE_DEFAULT. That default then fails the check below and leads
        // to the device fallback.
        String sprache = PreferenceManager.getDefaultSharedPreferences(context).getString(STRING_SPRACHE, SPRACHE_DEFAULT);
        // Both "automatic" markers are tested because either one can be the stored value. Any
        // other string, including one that is neither "de" nor "en", is passed through as it
        // stands.
        if (!sprache.equals(SPRACHE_DEFAULT) && !sprache.equals(DEFAULT_SPRACHE)) {
            return sprache;
        }
        return getDefaultSprache();
    }

    /**
     * Looks only at the device locale's language, not its country. A German locale of any region
     * gives "de"; every other language gives "en".
     */
    private static String getDefaultSprache() {
        // Comparing language codes rather than Locale objects means that, for example, de_AT
        // matches Locale.GERMAN.
        if (Locale.getDefault().getLanguage().equals(Locale.GERMAN.getLanguage())) {
            return SPRACHE_DEUTSCH;
        }
        return SPRACHE_ENGLISCH;
    }

    /**
     * Only "de" and "en" are recognised. languageCode must not be null, because equals is called
     * on it.
     */
    public static Locale getLocaleFromString(String languageCode) {
        if (languageCode.equals(SPRACHE_DEUTSCH)) {
            return Locale.GERMAN;
        }
        if (languageCode.equals(SPRACHE_ENGLISCH)) {
            return Locale.ENGLISH;
        }
        // Reached for any code except "de" and "en", for example "fr". Callers that dereference
        // the result need a non-null Locale.
        return null;
    }

    // Two-letter language code for text to speech; an own language setting only applies when ansageArt is not 1
    public static String getIsoTTS(Context context, int ansageArt) {
        Locale locale;
        // ENUM_CHECK_ANSAGE is 1, the same value as DEFAULT_ANSAGE_ART. The default announcement
        // type therefore always uses the app language from getSprache and ignores the
        // text-to-speech language setting.
        if (ansageArt == ENUM_CHECK_ANSAGE) {
            locale = getLocaleFromString(getSprache(context));
        } else {
            // "NULL" is a sentinel returned when the key is absent. It is treated the same as an
            // empty string: both fall back to the app language.
            String language = PreferenceManager.getDefaultSharedPreferences(context)
                    .getString(STRING_TEXT_TO_SPEECH_LANGUAGE, "NULL");
            // A stored code such as "fr" gives new Locale("fr"), so the method returns "fr". If
            // nothing usable is stored, the result is that of
            // getLocaleFromString(getSprache(context)).
            locale = !language.equals("NULL") && !language.isEmpty() ? new Locale(language)
                    : getLocaleFromString(getSprache(context));
        }
        // The locale's own language code, so Locale.GERMAN gives "de" and Spanish "es". locale
        // must not be null when this line runs.
        return locale.getLanguage();
    }

    /**
     * Preference keys for the spoken announcement. STRING_ANSAGE_ART holds a value compared
     * against ENUM_CHECK_ANSAGE in getIsoTTS.
     */
    final public static String STRING_ANSAGE = "Ansage";
    final public static String STRING_ANSAGE_ART = "AnsageArt";
    final public static String STRING_BLATTZEIT = "Blattzeit";

    /**
     * The keys come in Zeige/Lese pairs, one for showing and one for reading aloud. Each pair has
     * matching DEFAULT_ZEIGE_* and DEFAULT_LESE_* flags further down, all true.
     */
    final public static String STRING_ZEIGE_DATUM = "ZeigeDatum";
    final public static String STRING_LESE_DATUM = "LeseDatum";
    final public static String STRING_ZEIGE_KALENDER = "ZeigeKalender";
    final public static String STRING_LESE_KALENDER = "LeseKalender";
    final public static String STRING_CALENDARS = "Calendars";
    final public static String STRING_EXIST = "Exist";
    final public static String STRING_ZEIGE_WETTER = "ZeigeWetter";
    final public static String STRING_LESE_WETTER = "LeseWetter";
    /**
     * Kept for reading older stored settings. Marked deprecated, so new code gets a compiler
     * warning when it uses it.
     */
    @Deprecated
    final public static String STRING_WETTER_REGION = "WetterRegion";
    /**
     * Key names differ from the constant names, for example "ForecastCode" for STRING_WETTER_CODE.
     * The stored data depends on the string values, so renaming a constant is harmless but
     * changing a string value is not.
     */
    final public static String STRING_WETTER_CODE = "ForecastCode";
    final public static String STRING_WETTER_BESCHREIBUNG = "ForecastBeschreibung";
    final public static String STRING_WETTER_SPRACHE = "WetterSprache";
    final public static String STRING_TEMP_MAX = "TempMax";
    final public static String STRING_TEMP_MIN = "TempMin";
    final public static String STRING_TEMP = "Temperatur";
    final public static String STRING_LAT = "Lat";
    final public static String STRING_LON = "Lon";
    final public static String STRING_LAST_REFRESH = "LastRefresh";
    final public static String STRING_WETTER_AREA_NAME = "WetterAreaName";
    final public static String STRING_WETTER_COUNTRY = "WetterCountry";
    final public static String STRING_WETTER_DISPLAY_POSITION_TEXT = "WetterDisplayPositionText";
    /**
     * Deprecated, together with DEFAULT_CELSIUS. Its value is kept so that older stored settings
     * can still be found.
     */
    @Deprecated
    final public static String STRING_CELSIUS = "Celsius";

    /**
     * Preference keys for the feed feature. Their defaults are DEFAULT_RSS (off),
     * DEFAULT_RSS_BEITRAEGE and DEFAULT_COUNT_POSTS.
     */
    final public static String STRING_RSS = "RssSw";
    final public static String STRING_RSS_ADRESSE = "RssAdresse";
    final public static String STRING_RSS_BEITRAEGE = "RssBeitraege";
    final public static String STRING_RSS_LAST_DOWNLOAD = "RssDownload";
    final public static String STRING_RSS_TITEL_VORLESEN = "RssTitelVorlesen";
    final public static String STRING_RSS_BESCHREIBUNG_SPRACHE = "BeschreibungSprache";
    final public static String STRING_RSS_LAST_TIME = "RssTime";
    final public static String STRING_RSS_TITEL_SPRACHE = "TitelSprache";
    final public static String STRING_RSS_TITEL_ANZEIGEN = "RssTitelAnzeigen";
    final public static String STRING_RSS_BEITRAG_VORLESEN = "RssBeitragVorlesen";

    final public static String STRING_ACTIVATE_BT = "ActivateBt";
    final public static String STRING_ACTIVATE_WIFI = "ActivateWifi";

    final public static String STRING_ZEIGE_GEBURTSTAG = "ZeigeGeburtstag";
    final public static String STRING_LESE_GEBURTSTAG = "LeseGeburtstag";

    /**
     * Path-style strings with a shared prefix. The handheld and wear action prefixes end with a
     * slash, so each suffix below becomes the last path segment.
     */
    final public static String STRING_SYNC_SETTINGS = "/mrk/sprechenderwecker/settings";
    final public static String STRING_SYNC_ACTION_HANDHELD = "/mrk/sprechenderwecker/handheld/action/";
    final public static String STRING_SYNC_ACTION_WEAR = "/mrk/sprechenderwecker/wear/action/";
    /**
     * Built at compile time by string concatenation. This one gives
     * "/mrk/sprechenderwecker/handheld/action/alarmadded", and the other five follow the same
     * pattern with "alarmchanged" and "alarmdeleted".
     */
    final public static String STRING_SYNC_ACTION_ADD_HANDHELD = STRING_SYNC_ACTION_HANDHELD + "alarmadded";
    final public static String STRING_SYNC_ACTION_ADD_WEAR = STRING_SYNC_ACTION_WEAR + "alarmadded";
    final public static String STRING_SYNC_ACTION_CHANGED_HANDHELD = STRING_SYNC_ACTION_HANDHELD + "alarmchanged";
    final public static String STRING_SYNC_ACTION_CHANGED_WEAR = STRING_SYNC_ACTION_WEAR + "alarmchanged";
    final public static String STRING_SYNC_ACTION_DELETE_HANDHELD = STRING_SYNC_ACTION_HANDHELD + "alarmdeleted";
    final public static String STRING_SYNC_ACTION_DELETE_WEAR = STRING_SYNC_ACTION_WEAR + "alarmdeleted";

    public final static String STRING_BACKGROUND_TYPE = "backgroundType";

    /**
     * Values stored under STRING_BACKGROUND_TYPE. The default is the weather background.
     */
    public final static String BACKGROUND_WEATHER = "weather";
    public final static String BACKGROUND_NONE = "none";
    public final static String BACKGROUND_OWN = "own";
    public final static String DEFAULT_BACKGROUND_TYPE = BACKGROUND_WEATHER;

    public final static String STRING_VIBRATOR = "Vibrator";
    public final static String STRING_WEAR_VIBRATOR = "WearVibrator";
    public final static String STRING_HINTERGRUNDBILD = "HintergrundBild";

    public final static String STRING_CODE = "Code";
    public final static String STRING_BESCHREIBUNG = "Beschreibung";
    public final static String STRING_ALARM_ID = "AlarmId";
    public final static String STRING_URI = "Uri";
    public final static String STRING_ALARM = "Alarm";
    public final static String STRING_ACTION = "alarmAction";

    public final static String STRING_IGNORE = "ignore";
    public final static String STRING_LAST_ALARM = "LastAlarm";

    /**
     * Action string in reverse-domain form, so it is distinct from the platform's own action
     * names.
     */
    public final static String ACTION_SHOW_ALARM = "com.cyrovik.wecker.showAlarm";
    public final static String STRING_SHOW_INIT_VIEW = "showInitView";
    public final static String STRING_ERROR = "ERROR";

    public final static String STRING_NAME = "Name";

    public static final String STRING_NEXT_SONG_AFTER_SONG = "NextSongAfterSong";
    public static final String STRING_SONG_TITLE = "songTitle";

    /**
     * Key for the play mode, plus the int values it can hold. The five modes are 0 to 4 and must
     * stay distinct. The default is 2, the ringtone mode.
     */
    final public static String STRING_PLAY_MODE = "PlayMode";
    final public static int PLAY_MODE_SONG = 0;
    final public static int PLAY_MODE_PLAYLIST = 1;
    final public static int PLAY_MODE_RINGTONE = 2;
    final public static int PLAY_MODE_NETWORK_STREAM = 3;
    final public static int PLAY_MODE_MUTE = 4;
    public static final int DEFAULT_PLAY_MODE = PLAY_MODE_RINGTONE;

    /**
     * The int value used for STRING_PLAYLIST_PLAY_MODE when nothing is set.
     */
    public static final int DEFAULT_PLAYLIST_PLAY_MODE = 0;
    public static final String STRING_LIST_IDS = "ListIds";
    public static final String STRING_SELECT_LISTS = "selectLists";
    public static final String STRING_PLAYLIST_PLAY_MODE = "playlistPlayMode";
    public final static String STRING_PLAYLIST_NAME = "PlaylistName";
    public final static String STRING_PLAYLIST_ID = "PlaylistId";
    public final static String STRING_PLAYLIST_POS = "PlaylistPos";

    public final static String STRING_RINGTONE_URI = "RingtoneUri";

    public final static String STRING_LESE_VOR = "LeseVor";
    public final static String STRING_LESE_ALARMNAME = "LeseAlarmnamen";
    public final static String STRING_ONLY_NEXT_PLAYLIST = "OnlyNextPlaylist";
    public static final String STRING_FADE_BEFORE_VOICE = "FadeBeforeVoice";
    public static final String STRING_READ_WAKE_UP_TIMES = "readWakeUpTimes";

    public final static String STRING_GESCHWINDIGKEIT = "Geschwindigkeit";
    public final static String STRING_KLINGELDAUER = "Klingeldauer";

    public final static String STRING_BEGR_MORGEN = "BegrMorgen";
    public final static String STRING_BEGR_MITTAG = "BegrMittag";
    public final static String STRING_BEGR_NACHMITTAG = "BegrNachmittag";
    public final static String STRING_BEGR_ABEND = "BegrAbend";
    public final static String STRING_BEGR_NACHT = "BegrNacht";

    public final static String STRING_MUSIC_EXPERT_MODE = "musicExpertMode";

    public final static String STRING_SUNRISE_TIME = "sunriseTime";
    public final static String STRING_SUNSET_TIME = "SunsetTime";
    public final static String STRING_DUE_TIME = "dueTime";

    public final static String STRING_EXTRA_TIME = "ExtraTime";

    public final static String STRING_SCHLUMMERZEIT = "Schlummerzeit";
    public final static String STRING_RADIO_URL = "RadioUrl";
    public final static String STRING_RADIO_NUR_WLAN = "NurWlan";

    public static final String STRING_SCHLUMMER = "Schlummer";
    public static final String STRING_MONTAG = "Montag";
    public static final String STRING_DIENSTAG = "Dienstag";
    public static final String STRING_MITTWOCH = "Mittwoch";
    public static final String STRING_DONNERSTAG = "Donnerstag";
    public static final String STRING_FREITAG = "Freitag";
    public static final String STRING_SAMSTAG = "Samstag";
    public static final String STRING_SONNTAG = "Sonntag";
    public static final String STRING_WIEDERHOLEN = "Wiederholen";

    public static final String STRING_SHOW_NOTIFICATION = "ShowNotification";
    public static final String STRING_SHOW_ALARM_ICON = "ShowAlarmIcon";
    public static final String STRING_SHOW_NO_LOC_FOUND_MESSAGE = "ShowNoLocFoundMessage";
    public static final String STRING_SHOW_SETUP = "showSetup";

    public static final String STRING_POSITION_LAT = "PositionLat";
    public static final String STRING_POSITION_LON = "PositionLon";

    final public static String STRING_MINDESTWECKEN = "MindestWecken";

    public static final String STRING_TIME = "Zeit";
    public static final String STRING_AKTIVIERT = "Aktiviert";
    public static final String STRING_ANZAHL = "Anzahl";

    final public static String STRING_STUNDE = "Stunde";
    final public static String STRING_MINUTE = "Minute";

    final public static String STRING_SHOW_PROGRESS_BAR = "ShowProgressbarInNotification";
    final public static String STRING_FULLSCREEN = "Fullscreen";
    final public static String STRING_STUMM = "TrotzStumm";
    final public static String STRING_DEACTIVATE_AIRPLANE_MODE = "DeactivateAirplanemode";

    public final static String STRING_MIN_VOL = "MinVol";
    /**
     * The key text "maxVol-new" differs from the constant's name. Any stored value is found only
     * under this exact text.
     */
    public final static String STRING_MAX_VOL = "maxVol-new";
    public final static String STRING_RAISE_VOLUME = "raiseVolume";
    public final static String STRING_USE_MUSIC_STREAM = "UseMusicStream";
    public static final String STRING_WAIT_BEFORE_PLAYING = "WaitBeforePlaying";
    public static final String STRING_VERZOGERUNG_BEFORE_SPEAKING = "VerzogerungBeforeSpeaking";
    public final static String STRING_ANZAHL_SPRECHEN = "AnzahlSprechen";
    public static final String STRING_REPEAT_SPEAKING_DELAY = "RepeatSpeakingDelay";
    public static final String STRING_SAY_TITLE_DESCRIPTION = "sayTitleDesceiption";

    public static final String STRING_DEVICE_OWNER = "DeviceOwner";

    public static final String STRING_PROX = "prox";
    public static final String STRING_LAST_APP_VERSION = "lastAppVersion";

    public static final String STRING_ALARM_SYNCED = "alarmSynced";
    public static final String STRING_LAST_BIRTHDAY_SYNC = "LastBirthdaySync";
    public static final String STRING_JOB_IDS = "jobIds";

    public static final String STRING_ACRA = "AcraAkt";
    public static final String STRING_ADS = "ads";
    public static final String STRING_24H = "24h";
    public static final String STRING_CONFIRM_SNOOZE = "confirmSnooze";
    public static final String STRING_COUNT_POSTS = "maxCountPosts";

    /**
     * Both default descriptions hold the same German text. A change to one does not affect the
     * other.
     */
    public final static String DEFAULT_BESCHREIBUNG = "Keine Beschreibung!";
    public final static String DEFAULT_WETTER_BESCHREIBUNG = "Keine Beschreibung!";

    final public static boolean DEFAULT_LESE_WETTER = true;
    final public static boolean DEFAULT_ZEIGE_WETTER = true;
    final public static boolean DEFAULT_LESE_DATUM = true;
    final public static boolean DEFAULT_ZEIGE_DATUM = true;
    final public static boolean DEFAULT_LESE_KALENDAR = true;
    final public static boolean DEFAULT_ZEIGE_KALENDER = true;

    final public static boolean DEFAULT_LESE_VOR = true;
    final public static boolean DEFAULT_READ_WAKE_UP_TIMES = true;
    final public static boolean DEFAULT_ASK_LOGIN = true;
    final public static boolean DEFAULT_PROVIDER_SHOW = true;
    public static final boolean DEFAULT_PROVIDER_READ = true;

    /**
     * Temperature and weather-code fallbacks. DEFAULT_WETTER_CODE is -1, the same as DEFAULT_CODE,
     * while temperatures default to 0.
     */
    final public static int DEFAULT_TEMP = 0;
    final public static int DEFAULT_WETTER_CODE = -1;

    @Deprecated
    public final static boolean DEFAULT_CELSIUS = true;

    final public static boolean DEFAULT_RSS = false;
    final public static int DEFAULT_RSS_BEITRAEGE = 4;
    final public static int DEFAULT_COUNT_POSTS = 3;
    final public static boolean DEFAULT_PROX = false;

    final public static boolean DEFAULT_ACTIVATE_BT = false;
    final public static boolean DEFAULT_ACTIVATE_WIFI = false;

    final public static int DEFAULT_DUE_TIME = 0;
    final public static int DEFAULT_ANZAHL_SPRECHEN = 1;
    public static final int DEFAULT_REAPEAT_SPEAKING_DELAY = 20;
    public static final int DEFAULT_VERZOGERUNG_BEFORE_SPEAKING = 0;
    public static final int DEFAULT_WAIT_BEFORE_PLAYING = 0;
    public static final boolean DEFAULT_SAY_TITLE_DESCRIPTION = false;

    final public static String DEFAULT_USERNAME = "UNKNOWN";

    /**
     * Evaluated in int arithmetic and then widened to long: 1000*60*60*24*7 = 604,800,000 ms,
     * seven days, which fits below Integer.MAX_VALUE (2,147,483,647). A longer span such as 30
     * days (2,592,000,000) would overflow before widening unless one factor is written as a long,
     * e.g. 1000L.
     */
    final public static long TIME_BETWEEN_ID_NEW_ID_USE = 1000 * 60 * 60 * 24 * 7;
    /**
     * 1000*60*60*24 = 86,400,000 ms, one day.
     */
    final public static long TIME_BETWEEN_BIRTHDAY_SYNC = 1000 * 60 * 60 * 24;

    public static final String STRING_LAST_USE = "lastuse";

    /**
     * Key read by getSprache. It is declared after its first use, which Java allows for a static
     * field referenced inside a method body.
     */
    public static final String STRING_SPRACHE = "SPRACHE";

    public static final String STRING_GOOGLE_ACCOUNT_NAME = "googleAccountName";

    public static final String STRING_OLD_THEME_WEATHER = "oldThemeWeather";
    public static final String STRING_OLD_THEME_CALENDAR = "oldThemeCalendars";
    public static final String STRING_OLD_THEME_BIRTHDAYS = "oldTHemeBirthdays";
    public static final String STRING_OLD_THEME_RSS = "oldThemeRss";
    public static final String STRING_OLD_THEME_GOOGLE_TASKS = "oldThemeGoogleTasks";

    public static final String STRING_LAST_URL = "lastUrl";
    public static final String STRING_LAST_LIST_UPDATE = "lastListUpdate";

    /**
     * Holds THEME_MODERN or THEME_CLASSIC. DEFAULT_THEME selects classic.
     */
    public static final String STRING_THEME = "theme";

    public static final String STRING_MODERN_THEME_BIRTHDAYS = "modernThemeBirthdays";
    public static final String STRING_MODERN_THEME_CALENDAR = "modernThemeCalendar";
    public static final String STRING_MODERN_THEME_RSS = "modernThemeRSS";
    public static final String STRING_MODERN_THEME_TASKS = "modernThemeTasks";


    /**
     * All four modern-theme section flags default to true.
     */
    public static final boolean DEFAULT_MODERN_THEME_CALENDAR = true;
    public static final boolean DEFAULT_MODERN_THEME_BIRTHDAYS = true;
    public static final boolean DEFAULT_MODERN_THEME_RSS = true;
    public static final boolean DEFAULT_MODERN_THEME_TASKS = true;

    public static final String STRING_COLOR_BACKGROUND = "modernBackgroundColor";
    public static final String STRING_COLOR_DEFAULT_TAB = "modernTabDefaultColor";
    public static final String STRING_COLOR_SELECTED_TAB = "modernTabSelectedColor";
    public static final String STRING_COLOR_TEXT = "modernTextColor";
    public static final String STRING_COLOR_TAB_TEXT = "modernTabTextColor";
    public static final String STRING_COLOR_TAB_TEXT_SELECTED = "modernSelectedTabTextColor";
    public static final String STRING_COLOR_TAB_CONTENT_BACKGROUND = "modernTabContentBackgroundColor";
    public static final String STRING_COLOR_TAB_CONTENT_TEXT = "modernTabContentTextColor";
    public static final String STRING_COLOR_BUTTON_SNOOZE = "modernButtonColor";
    public static final String STRING_COLOR_BUTTON_OFF = "modernButtonOffColor";
    public static final String STRING_COLOR_ICON = "modernIconsColor";
    public static final String STRING_COLOR_CLOCK = "modernClockColor";
    public static final String STRING_COLOR_DATE = "modernDateColor";
    public static final String STRING_COLOR_STATUS_BAR = "modernStatusBarColor";
    public static final String STRING_COLOR_NAVIGATION_BAR = "modernNavigationBarColor";

    /**
     * Colors are ARGB ints. The status bar and navigation bar defaults reuse this value, so
     * changing it changes all three.
     */
    public static final int DEFAULT_COLOR_BACKGROUND = 0xFF007AC1;
    public static final int DEFAULT_COLOR_STATUS_BAR = DEFAULT_COLOR_BACKGROUND;
    public static final int DEFAULT_COLOR_NAVIGATION_BAR = DEFAULT_COLOR_BACKGROUND;
    public static final int DEFAULT_COLOR_DEFAULT_TAB = 0xFF0777B9;
    public static final int DEFAULT_COLOR_SELECTED_TAB = 0xFF0092D4;
    public static final int DEFAULT_COLOR_TEXT = Color.WHITE;
    public static final int DEFAULT_COLOR_TAB_TEXT = Color.WHITE;
    public static final int DEFAULT_COLOR_TAB_TEXT_SELECTED = Color.WHITE;
    public static final int DEFAULT_COLOR_TAB_CONTENT_BACKGROUND = 0xFF0076BB;
    public static final int DEFAULT_COLOR_TAB_CONTENT_TEXT = Color.WHITE;
    /**
     * A single button default is shared by the snooze and off button color keys.
     */
    public static final int DEFAULT_COLOR_BUTTON = Color.BLACK;
    public static final int DEFAULT_COLOR_ICON = Color.WHITE;
    public static final int DEFAULT_COLOR_CLOCK = Color.WHITE;
    public static final int DEFAULT_COLOR_DATE = Color.WHITE;

    public static final boolean DEFAULT_USE_MUSIC_STREAM = false;
    public static final boolean DEFAULT_DEACTIVATE_AIRPLANE_MODE = false;

    /**
     * Action codes 0, 1 and 2. They must stay distinct from one another.
     */
    public final static int ACTION_ADD = 0;
    public final static int ACTION_DELETE = 1;
    public final static int ACTION_CHANGE = 2;

    public final static boolean DEFAULT_VIBRATOR = true;
    public final static boolean DEFAULT_STUMM = true;
    public final static boolean DEFAULT_FULLSCREEN = false;
    public final static boolean DEFAULT_SHOW_SETUP = true;
    public final static boolean DEFAULT_BEREITS_TUTORIAL = false;
    public final static boolean DEFAULT_MINDESTWECKEN = true;
    public final static boolean DEFAULT_RADIO_NUR_WLAN = true;
    public final static boolean DEFAULT_LESE_GEBURTSTAG = true;

    public final static boolean DEFAULT_CONFORM_SNOOZE = false;

    public final static boolean DEFAULT_PLAYLIST_LOOP = true;
    public final static boolean DEFAULT_SELECT_LISTS = false;

    public final static boolean DEFAULT_EXPERT_MODE = false;
    public final static boolean DEFAULT_MUSIC_EXPERT_MODE = false;
    public final static boolean DEFAULT_SNOOZE_EXPERT = false;

    public static final String STRING_SNOOZE_EXPERT = "isSnoozeExpertMode";
    public static final String STRING_SNOOZE_WHEN_DISPLAY_OFF = "snoozeWhenDisplayOff";
    public static final boolean DEFAULT_SNOOZE_WHEN_DISPLAY_OFF = true;

    public final static boolean DEFAULT_ONLY_NEXT_PLAYLIST = false;
    public static final boolean DEFAULT_FADE_BEFORE_VOICE = false;

    public final static int DEFAULT_BLATTZEIT = 5;
    public static final int DEFAULT_LAST_SORTIERUNG = 0;

    /**
     * Snooze and repeat defaults. Their units are set by the code that reads them, not here.
     */
    public final static int DEFAULT_SCHLUMMERZEIT = 180;
    public final static int DEFAULT_WIEDERHOLEN = 5;

    public final static int DEFAULT_KLINGELDAUER = 45;
    public final static int DEFAULT_GESCHWINDIGKEIT = 30;
    public final static int DEFAULT_ANSAGE_ART = 1;

    public final static boolean DEFAULT_LESE_ALARMNAMEN = true;

    public static final boolean DEFAULT_SHOW_ALARM_ICON = true;
    public static final boolean DEFAULT_SHOW_NO_LOC_FOUND_MESSAGE = true;
    public static final boolean DEFAULT_SHOW_NOTIFICATION = false;
    public static final boolean DEFAULT_SHOW_PROGRESS_BAR = true;
    public static final int DEFAULT_ALARM_SORT_TYPE = 0;

    final public static String STRING_WEATHER_FILE = "weatherFile";
    final public static String STRING_LIST_ONLY_TODAY_DUE = "listOnlyTodayDue";
    final public static boolean DEFAULT_LIST_ONLY_TODAY_DUE = false;

    /**
     * Announcement-type values. 1 selects the app-language path in getIsoTTS; any other value,
     * such as ENUM_OWN_ANSAGE, lets the text-to-speech language setting apply.
     */
    public static final int ENUM_CHECK_ANSAGE = 1;
    public static final int ENUM_OWN_ANSAGE = 2;
    /**
     * Volume defaults: 50 for the minimum and 100 for the maximum.
     */
    public static final int DEFAULT_MIN_VOL = 50;
    public static final int DEFAULT_MAXVOL = 100;

    public static final String STRING_USERNAME = "UserName";

    public final static String STRING_OLD_ANZ = "OldAnz";

    public static final String STRING_SPEECH_RATE = "SpeechRate";
    public static final String STRING_PITCH = "pitch";
    public static final String STRING_SPEECH_VOL = "SpeechVol";
    public static final String STRING_ALARM_SORT_POS = "AlarmSortPos";
    public static final String STRING_ALARM_SORT_TYPE = "alarmSortType";
    public static final String STRING_EXPERT_MODE = "expertMode";
    public static final String STRING_WEATHER_UNIT = "weatherUnit";
    /**
     * Key read by getIsoTTS. Its value is passed to the Locale constructor as a language code.
     */
    public static final String STRING_TEXT_TO_SPEECH_LANGUAGE = "TextToSpeechLanguage";

    public static final int DEFAULT_SPEECH_RATE = 100;
    public static final int DEFAULT_PITCH = 100;
    public static final int DEFAULT_SPEECH_VOL = 50;
    public static final boolean DEFAULT_USE_INDIVIDUAL_SPEECH = false;

    public static final String STRING_SPECIAL_WAKE_UP_AND_IGNORE_TIMES = "specialWakeUpAndIgnoreTimes";
    public static final String STRING_SPECIAL_WAKE_UP_OR_IGNORE_TIME = "specialWakeUpOrIgnoreTime";
    public static final String STRING_SNOOZE_WAKE_UP_TIME = "snoozeWakeUpTime";

    /**
     * 10000 is outside every valid latitude (-90 to 90) and longitude (-180 to 180). A coordinate
     * equal to it therefore cannot be mistaken for a real position.
     */
    public static final float ERROR_KOORDINATEN_VALUE = 10000f;
    public static final String THEME_MODERN = "modern";

    public static final String THEME_CLASSIC = "classic";

    public static final String DEFAULT_THEME = THEME_CLASSIC;

    public static final int REQUEST_CODE = 853;

    /**
     * The default unit has the same value as UNIT_CELSIUS. The eight unit codes are distinct; the
     * three starting with "r" use two letters to tell them apart.
     */
    public static final String DEFAULT_WEATHER_UNIT = "c";
    public static final String UNIT_CELSIUS = "c";
    public static final String UNIT_FAHRENHEIT = "f";
    public static final String UNIT_NEWTON = "n";
    public static final String UNIT_REAUMUR = "re";
    public static final String UNIT_RANKINE = "ra";
    public static final String UNIT_DELISLE = "d";
    public static final String UNIT_KELVIN = "k";
    public static final String UNIT_ROMER = "ro";

    /**
     * Second "automatic" marker checked by getSprache, next to SPRACHE_DEFAULT. Either one stored
     * under STRING_SPRACHE makes the device language apply.
     */
    public static final String DEFAULT_SPRACHE = "Automatisch";
    /**
     * Same text as STRING_ERROR, so a stored default radio URL equals that error marker.
     */
    public static final String DEFAULT_RADIO_URL = "ERROR";
    public static final int DEFAULT_MIN_TEMP = 0;
    public static final boolean DEFAULT_RAISE_VOLUME = true;
    public static final int DEFAULT_MAX_TEMP = 0;

    /**
     * Keys for the selected list ids and the tasks data. The stored format is defined by the code
     * that writes them.
     */
    public static final String STRING_SELECTED_LIST_IDS = "selectedListIds";
    public static final String STRING_TASKS = "tasks";
}
