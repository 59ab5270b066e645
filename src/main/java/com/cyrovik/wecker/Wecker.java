/*
 * Runs the screen shown while an alarm rings. It wakes the device, plays a tone, playlist track,
 * ringtone or network stream, collects greeting, user name, date and data-provider texts, and then
 * speaks an announcement through TextToSpeech while the user swipes through display pages. Setup
 * is driven by init(), which is called again after every asynchronous piece finishes: the
 * permission result, TTS initialisation and provider loading. Each step has a started flag and a
 * done flag, and afterInit() runs once when all steps are done. Snooze and turn-off both end in
 * stopAlarm(), which restores the saved audio state, releases locks and timers, and finishes the
 * activity; goesToSleep blocks late steps and repeated handling.
 */
package com.cyrovik.wecker;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextClock;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;
import com.cyrovik.wecker.dataprovider.DataLoadFinishedListener;
import com.cyrovik.wecker.dataprovider.DataProvider;
import com.cyrovik.wecker.dataprovider.ProviderData;
import com.cyrovik.wecker.dataprovider.ProviderManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

/**
 * This activity plays the alarm ring and speaks the alarm text.
 */
public class Wecker extends Activity implements MessageApi.MessageListener,
        DataLoadFinishedListener {

    /**
     * Used by onCreate to cancel the snooze notification left by an earlier ring and by
     * showNotification to post a new one, so a new post replaces the old one.
     */
    private static final int NOTIFICATION_ID = 587;
    /**
     * Added to fadeVolume on every fade tick. With the default minVolume of 0.1 and maxVolume of
     * 1, about eighteen ticks bring playback to full volume.
     */
    private final float fadeStep = 0.05f;
    boolean mindestWecken;
    boolean fadeBeforeVoice;
    private boolean holidayDesign;
    /**
     * Taken from the AlarmId extra, and -1 when that extra is missing. It keys the per-alarm
     * preferences, the snooze counter and the notification extras.
     */
    int alarmId;
    /**
     * Captured once in onCreate. The holiday checks read this snapshot, not the current time.
     */
    private Calendar calendar;
    int speakingDelay;
    int waitBeforePlaying;
    boolean fadeInPause;
    int speakCount;
    boolean playlistStart;
    boolean onlyNextPlaylist;
    TextSwitcher textSwitcher;
    String[] speechChunks;
    boolean speakingEnabled;
    LinearLayout backgroundLayout;
    WifiManager.WifiLock wifiLock;
    private AlarmPrefs prefsHelper;
    private Resources resources;
    SharedPreferences prefs;
    private AudioManager audioManager;
    private TextView titleView;
    private PowerManager.WakeLock wakeLock;
    private Timer volumeFadeTimer;
    private Timer reminderTimer;
    private Timer speakTimer;
    private Timer timeoutTimer;
    private Notification notification;
    private AlarmConfig alarmConfig;
    /**
     * When true, the default announcement ends with how many more times the alarm will ring.
     */
    private boolean readWakeUpTimes = true;
    private boolean alarmRinging;
    /**
     * Replaced in onCreate by the Klingeldauer setting converted to milliseconds. TimeoutTask
     * fires after this delay.
     */
    private long timeoutMs = 30000L;
    private boolean fadeEnabled;
    private boolean repeatPlaylist;
    boolean ttsEnabled;
    private boolean announceReason;
    private boolean playWhenSilent;
    private boolean ignoreSilentMode;
    private boolean fullscreen;
    private boolean showInitView;
    /**
     * Stream used for playback, the TTS output and every volume change. It switches to
     * STREAM_MUSIC in onCreate when UseMusicStream is set.
     */
    int streamType = AudioManager.STREAM_ALARM;
    boolean showWeather;
    private boolean showProgressInNotification;
    private boolean showDateOnly;
    private boolean vibrateEnabled;
    private boolean useMusicStream;
    private boolean screenOn;
    private boolean speakDateOld;
    /**
     * Creation time in milliseconds. It is the basis for secondsSinceStart() and for the ring
     * duration logged in stopAlarm().
     */
    private long startTime;
    boolean alertShown = false;
    /**
     * Set from the "test" extra. While true, deactivateAlarm() leaves the alarm enabled.
     */
    private boolean testMode = false;
    /**
     * True while runtime permissions are being requested. The name step, the provider step and
     * completion in init() all wait until onRequestPermissionsResult clears it.
     */
    private boolean permissionsPending = false;
    /**
     * Index of the next fallback in findAlarmTone(). Once it is nonzero, startMediaPlayer() loops
     * the tone instead of waiting for a playlist track to end.
     */
    private int toneAttempt = 0;
    private float speechVolume;
    private float minVolume = 0.1f;
    /**
     * Volume index of streamType captured in initMediaPlayer() before it is raised, written back
     * in stopAlarm().
     */
    private int savedVolume;
    /**
     * The user's STREAM_ALARM index read before onCreate lowers it. stopAlarm() writes it back
     * after savedVolume, so it wins when both refer to the alarm stream.
     */
    private int savedAlarmVolume;
    private boolean savedSpeakerphone;
    private int savedMode;
    private float maxVolume = 1f;
    float currentVolume = 0.1f;
    /**
     * Current level of the volume ramp, from minVolume upward by fadeStep per tick.
     * stopVolumeFade() puts it back to minVolume.
     */
    float fadeVolume = minVolume;
    boolean fadeSkipped = false;
    int spokenChunks = 0;
    int extraCount = 0;
    /**
     * Each setup step in init() has a started flag and a done flag. The done flags together decide
     * when afterInit() may run.
     */
    boolean ttsDone = false;
    private boolean nameDone = false;
    private boolean dateStarted = false;
    private boolean convertDone = false;
    private boolean timeUpdateDone = false;
    private boolean mediaStarted = false;
    private boolean mediaDone = false;
    private boolean dateDone = false;
    /**
     * When true in playlist mode, the first track plays once without looping so
     * PlaybackCompletionListener can react to its end.
     */
    private boolean nextSongAfterSong = true;
    private MediaPlayer mediaPlayer;
    TextToSpeech tts;
    private int playMode;
    Uri alarmUri;
    private int pageTimeSec;
    /**
     * Values for %key% placeholders in the speech template, filled by the name, date, provider and
     * wake-up-count steps and read by buildSpeechText().
     */
    Map<String, String> replacements;
    /**
     * Playlist position; -1 until initMediaPlayer() loads the stored value, then set to the
     * position actually chosen.
     */
    int playlistPos = -1;
    private int maxStreamVolume;
    private int ratedMaxVolume;
    TextView initView;
    String speechText;
    private String alarmName;
    /**
     * Periodic task that afterInit() schedules on reminderTimer every pageTimeSec seconds.
     */
    private TimerTask reminderTask;
    /**
     * Index des angezeigten Textes
     */
    int textIndex = 0;
    List<String> texts;
    long lastSpeakTime = 0;
    SensorManager sensorManager;
    Sensor proximitySensor;
    SensorEventListener proximityListener;
    Timer notifyTimer;
    private int rssCount;
    private boolean nameStarted = false;
    private boolean ttsStarted = false;
    private AlertDialog confirmDialog;
    /**
     * How often this alarm has already been snoozed, read from the snooze preferences and raised
     * to 0 if negative. 0 marks the first ring.
     */
    private int snoozeCount;
    /**
     * Seconds until the snoozed alarm rings again. It is also the maximum of the notification
     * progress bar.
     */
    private int snoozeSeconds;
    private boolean timeUpdateStarted = false;
    private boolean convertStarted = false;
    /**
     * When snoozeCount equals this value, the snooze button is disabled and snooze() turns the
     * alarm off instead.
     */
    private int maxWakeUpTimes;
    private boolean providersStarted = false;
    private boolean providersDone = false;
    /**
     * Keeps a second startVolumeFade() call from starting another ramp while one is running.
     */
    private boolean fadeRunning = false;
    private TextView copyrightView;
    /**
     * Makes the body of readProviders() run once, even when onLoadFinished() reports completion
     * more than once.
     */
    private boolean providersRead = false;
    private DataProvider[] providers;
    private Set<String> loadedProviderNames;
    private float touchDownX, touchUpX;
    private boolean informal;
    private boolean proximityEnabled;
    private List<String> subtitles;
    /**
     * True when snoozeCount is 0, meaning this is not a repeat after a snooze.
     */
    boolean firstRing;
    boolean sentToWear = false;
    GoogleApiClient apiClient;
    /**
     * Set when snooze() or turnOff() starts shutting the alarm down. init(), playback, fading and
     * speaking all check it so that no late step restarts sound.
     */
    boolean goesToSleep;
    private float speechRate;
    int speechType;
    Timer wakeTimer;
    int pageTimeStamp = 0;
    /**
     * Schedules FallbackTimeoutTask 45 seconds after creation; stopAlarm() cancels it.
     */
    Timer fallbackTimer;
    private Button snoozeButton;
    private Button dismissButton;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        com.facebook.z.a(getApplicationContext());

        setContentView(R.layout.wecker_l);

        AppLog.log("Wecker", "OnCreate Wecker", this);

        // Recorded first so that the delays for playing and speaking count from the moment the
        // activity was created.
        startTime = System.currentTimeMillis();

        prefsHelper = new AlarmPrefs(this);

        calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());

        texts = new ArrayList<String>();
        subtitles = new ArrayList<String>();

        initView = (TextView) findViewById(R.id.init);
        initView.setVisibility(View.INVISIBLE);

        goesToSleep = false;
        // Lets the alarm window appear above the lock screen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);

        screenOn = powerManager.isScreenOn();

        // Bildschirm einschalten
        wakeLock = powerManager.newWakeLock(
                PowerManager.SCREEN_DIM_WAKE_LOCK
                        | PowerManager.ACQUIRE_CAUSES_WAKEUP, "WECKER");
        wakeLock.acquire();

        replacements = new HashMap<String, String>();
        loadedProviderNames = new HashSet<String>();

        Intent startIntent = getIntent();
        if (startIntent.getBooleanExtra("test", false)) {
            testMode = true;
        }

        notifyTimer = new Timer();

        /**
         * Google API Client zum Senden von Nachrichten an Wear
         */
        apiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(new WearConnectionCallbacks(this))
                .addOnConnectionFailedListener(new ConnectionFailedCallbacks(this))
                .addApi(Wearable.API)
                .build();

        /**
         * Lade Anzeigen
         */
        if (!MyApplication.adsDisabled) {
            AdView mAdView = new AdView(this);
            mAdView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
            mAdView.setAdSize(AdSize.BANNER);
            LinearLayout ll = (LinearLayout) findViewById(R.id.ll);
            // The banner goes in at index 0 of the root layout, so it sits above the other
            // children.
            ll.addView(mAdView, 0);

            AdRequest req = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build();
            mAdView.loadAd(req);
        }

        resources = getResources();

        SharedPreferences results = getSharedPreferences("mrk-wls", Context.MODE_PRIVATE);
        Editor edit = results.edit();
        // Stores the time of this ring under "last" in a separate preferences file.
        edit.putLong("last", System.currentTimeMillis());
        edit.commit();

        NotificationManager notifications = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // This ring replaces any earlier snooze, so its ongoing notification is removed.
        notifications.cancel(NOTIFICATION_ID);

        // Status der Notification löschen
        Editor notiEditor = getSharedPreferences("com.cyrovik.prefs", Context.MODE_PRIVATE).edit();
        notiEditor.putLong("NotiPwake", 7L);
        notiEditor.commit();

        // Geplanten Schlummer-Neustart löschen
        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        // The intent and request code 354 match the ones snooze() schedules. PendingIntent
        // matching ignores extras, so this cancels a pending snooze restart of any alarm.
        Intent snoozeIntent = new Intent(this, WeckerSchlummerStarter.class);
        PendingIntent pi = PendingIntent.getBroadcast(this, 354, snoozeIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        am.cancel(pi);

        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        AppLog.log("Wecker", "isWiredHeadset: " + audioManager.isWiredHeadsetOn(), this);

        // Rufe aktuelle Audio-Einstellungen ab
        savedMode = audioManager.getMode();
        savedSpeakerphone = audioManager.isSpeakerphoneOn();

        // Normal mode with the speakerphone on sends playback and speech to the loudspeaker, not
        // to an earpiece.
        audioManager.setMode(AudioManager.MODE_NORMAL);

        audioManager.setSpeakerphoneOn(true);

        // streamType is still STREAM_ALARM at this point. The switch to STREAM_MUSIC happens
        // further down. The user's alarm volume is kept for stopAlarm() to restore.
        savedAlarmVolume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
        audioManager.setStreamVolume(streamType, 3, 0);

        // speechText starts as a single space. appendSpeech() adds to it, and its length counts
        // toward the limit.
        speechText = " ";

        prefs = getSharedPreferences("com.cyrovik.prefs", MODE_PRIVATE);

        alarmId = startIntent.getIntExtra("AlarmId", -1);
        SharedPreferences snoozePrefs = getSharedPreferences("com.cyrovik.schlummern", MODE_PRIVATE);

        // Key has the form Alarm<id>Schlummer. For alarm 3 that is Alarm3Schlummer, the same key
        // saveSnoozeCount() writes.
        snoozeCount = snoozePrefs.getInt("Alarm" + alarmId + "Schlummer", 0);
        if (snoozeCount < 0) {
            snoozeCount = 0;
        }

        // Built with the snooze count, so values such as alarmRinging or speechType can differ
        // between the first ring and later snoozes.
        alarmConfig = new AlarmConfig(alarmId, snoozeCount, this, false);

        AppLog.log("Wecker", "BereitsGeschlummert:" + snoozeCount + " ID:"
                + alarmId, this);

        AppLog.log("Wecker", "Lese Einstellungen", this);

        int timeoutSec = prefs.getInt("Klingeldauer", Var.DEFAULT_KLINGELDAUER);
        showInitView = prefs.getBoolean("showInitView", false);
        // Seconds become milliseconds; for example, 60 gives 60000.
        timeoutMs = timeoutSec * 1000L;

        alarmRinging = alarmConfig.alarmRinging;
        speakDateOld = alarmConfig.speakDate;
        // The getPref helpers read through AlarmPrefs with this alarm's id and snooze count, while
        // the plain prefs.get calls read the global settings.
        readWakeUpTimes = getPrefBool("readWakeUpTimes", true);
        fadeEnabled = alarmConfig.fadeEnabled;
        repeatPlaylist = alarmConfig.repeatPlaylist;
        ttsEnabled = alarmConfig.ttsEnabled;
        announceReason = alarmConfig.announceReason;
        fadeInPause = prefs.getBoolean("fadeInPause", true);
        showDateOnly = prefs.getBoolean("ZeigeDatum", true);
        holidayDesign = prefs.getBoolean("useHolidayDesign", true);

        playMode = getPrefInt("PlayMode", Var.DEFAULT_PLAY_MODE);
        playWhenSilent = alarmConfig.playWhenSilent;
        ignoreSilentMode = prefs.getBoolean("TrotzStumm", true);
        speakCount = prefs.getInt("AnzahlSprechen", Var.DEFAULT_ANZAHL_SPRECHEN);
        proximityEnabled = prefs.getBoolean("prox", false);
        speechRate = prefs.getFloat("SpeechRate", 1f);
        speakingEnabled = alarmConfig.speakingEnabled;
        speechType = alarmConfig.speechType;
        mindestWecken = prefs.getBoolean("MindestWecken", true);
        useMusicStream = prefs.getBoolean("UseMusicStream", false);
        showWeather = prefs.getBoolean("ZeigeWetter", true);
        fadeBeforeVoice = prefs.getBoolean("FadeBeforeVoice", false);
        vibrateEnabled = prefs.getBoolean("Vibrator", true);
        showProgressInNotification = prefs.getBoolean("ShowProgressbarInNotification", true);
        fullscreen = prefs.getBoolean("Fullscreen", false);
        onlyNextPlaylist = getPrefBool("OnlyNextPlaylist", false);
        nextSongAfterSong = prefs.getBoolean("NextSongAfterSong", false);
        speakingDelay = prefs.getInt("VerzogerungBeforeSpeaking", Var.DEFAULT_VERZOGERUNG_BEFORE_SPEAKING);
        waitBeforePlaying = prefs.getInt("WaitBeforePlaying", Var.DEFAULT_WAIT_BEFORE_PLAYING);

        int speed = prefs.getInt("Geschwindigkeit", Var.DEFAULT_GESCHWINDIGKEIT);

        String alarmUriString = getPrefString("Uri", "ERROR");

        alarmUri = Uri.parse(alarmUriString);
        snoozeSeconds = prefs.getInt("Schlummerzeit", Var.DEFAULT_SCHLUMMERZEIT);

        // Read with snooze index -1, so the limit does not depend on how often the alarm was
        // already snoozed.
        maxWakeUpTimes = prefsHelper.get("Wiederholen", Var.DEFAULT_WIEDERHOLEN, alarmId, -1);

        informal = prefs.getBoolean("Dutzen", true);

        rssCount = prefs.getInt("RssBeitraege", Var.DEFAULT_RSS_BEITRAEGE);

        maxVolume = prefs.getFloat("maxVol-new", 1f);
        speechVolume = prefs.getFloat("SpeechVol", 0.5f);
        minVolume = prefs.getFloat("MinVol", 0.1f);

        boolean deactivateAirplane = prefs.getBoolean("DeactivateAirplanemode", false);
        boolean activateWifi = prefs.getBoolean("ActivateWifi", false);
        boolean activateBt = prefs.getBoolean("ActivateBt", false);

        // The volume fields are reset from the preference value, replacing their field
        // initialisers.
        currentVolume = minVolume;
        fadeVolume = minVolume;

        AppLog.log("Wecker", "whileSpeechVol:" + currentVolume, this);

        firstRing = snoozeCount == 0;
        // With OnlyNextPlaylist set, the playlist moves on only at the first ring, so a snooze
        // replays the same track. Otherwise every ring moves one track forward.
        playlistStart = !onlyNextPlaylist || firstRing;

        if (fullscreen) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        // Each fade tick lasts speed/18 seconds in whole milliseconds; for example, speed 36 gives
        // 2000 ms. With the default 0.1 to 1 range and 0.05 steps, the ramp then takes about the
        // configured number of seconds.
        fadeIntervalMs = (int) (speed / 18.0 * 1000);

        if (alarmUri == null | alarmUri.getPath() == null
                || alarmUri.getPath().equals("ERROR")) {
            Log.e("T", "Fehlerhafte Uri");
        }

        // The switch comes after savedAlarmVolume was taken, and before maxStreamVolume is read,
        // so the maximum belongs to the stream that is actually used.
        if (useMusicStream) {
            streamType = AudioManager.STREAM_MUSIC;
        }
        maxStreamVolume = audioManager.getStreamMaxVolume(streamType);

        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);

        String salutation = "";

        Resources res = getResources();

        // Hours 2 to 11 choose the morning greeting, 12 to 14 midday, 15 to 17 afternoon and 18 to
        // 22 evening; 23, 0 and 1 fall to the night greeting. A saved greeting overrides the
        // string resource, so hour 14 gives BegrMittag if set.
        if (hour >= 2 && hour <= 22) {
            if (hour >= 2 && hour < 12) {
                salutation = prefs.getString("BegrMorgen", res.getString(R.string.begrMorgen));
            } else if (hour >= 12 && hour < 15) {
                salutation = prefs.getString("BegrMittag", res.getString(R.string.begrMittag));
            } else if (hour >= 15 && hour < 18) {
                salutation = prefs.getString("BegrNachmittag", res.getString(R.string.begrNachmittag));
            } else if (hour >= 18 && hour <= 22) {
                salutation = prefs.getString("BegrAbend", res.getString(R.string.begrAbend));
            }
        } else {
            salutation = prefs.getString("BegrNacht", res.getString(R.string.begrNacht));
        }

        replacements.put("salutation", salutation);

        // Starts at -1 so the increment in buildDateMap() makes the first page index 0.
        // updateCopyright() does nothing while the index is negative.
        textIndex = -1;

        pageTimeSec = prefs.getInt("Blattzeit", Var.DEFAULT_BLATTZEIT);

        // Created here but scheduled only in afterInit(), once all pages exist.
        reminderTimer = new Timer();
        reminderTask = new ReminderTask(this);

        AppLog.log("Wecker", "Init Ui", this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            int maxSpeechInputLength = TextToSpeech.getMaxSpeechInputLength();
            AppLog.log("Wecker", "Maximale Sprechlänge:" + maxSpeechInputLength, this);
        }

        alarmName = getSharedPreferences("com.cyrovik.alarms", MODE_PRIVATE).getString("Alarm" + alarmId + "Name", getResources().getString(R.string.alarm));

        // The stored value "none" is treated as no name and replaced by the generic alarm string.
        if (alarmName.equals("none")) {
            alarmName = getResources().getString(R.string.alarm);
        }

        final SensorManager mSensorManager = (SensorManager) this.getSystemService(Context.SENSOR_SERVICE);

        // Without a proximity sensor the feature is turned off, so initProximity() and
        // stopProximity() are skipped.
        if (mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY) == null) {
            proximityEnabled = false;
        }

        if (proximityEnabled) {
            initProximity();
        }

        // Vibration starts at once, before any sound is ready.
        if (vibrateEnabled) {
            sVibrate();
        }

        timeoutTimer = new Timer();
        timeoutTimer.schedule(new TimeoutTask(this), timeoutMs);

        // The airplane setting is written through Settings.System only below JELLY_BEAN_MR1,
        // followed by the broadcast announcing the change.
        if (deactivateAirplane && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Settings.System.putInt(getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0);

            this.sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED));
        }

        if (activateWifi) {
            WifiManager wifiManager = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);

            if (!wifiManager.isWifiEnabled()) {
                wifiManager.setWifiEnabled(true);
            }
        }

        if (activateBt) {
            if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH)) {
                BluetoothAdapter mBluetoothAdapter;

                // From API 18 the adapter comes from BluetoothManager; older versions use the
                // static default adapter.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                    mBluetoothAdapter = bluetoothManager.getAdapter();
                } else {
                    mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                }

                if (!mBluetoothAdapter.isEnabled()) {
                    mBluetoothAdapter.enable();
                }
            }
        }

        backgroundLayout = (LinearLayout) findViewById(R.id.ll);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            TextClock clock = (TextClock) findViewById(R.id.digitalClock1);
            // The "24h" preference defaults to the clock's current mode. The format of the mode
            // that was not chosen is cleared.
            if (!prefs.getBoolean("24h", clock.is24HourModeEnabled())) {
                clock.setFormat24Hour(null);
            } else {
                clock.setFormat12Hour(null);
            }
        }

        copyrightView = (TextView) findViewById(R.id.copyright);

        copyrightView.setVisibility(View.INVISIBLE);

        snoozeButton = (Button) findViewById(R.id.buttonwe1);
        snoozeButton.setOnClickListener(new SnoozeClickListener(this));

        dismissButton = (Button) findViewById(R.id.buttonwe2);
        dismissButton.setOnClickListener(new DismissClickListener(this));

        // Disables snooze once the snooze limit is reached; for example, with maxWakeUpTimes 3 and
        // snoozeCount 3 only dismiss works.
        if (snoozeCount == maxWakeUpTimes) {
            snoozeButton.setEnabled(false);
        }

        titleView = (TextView) findViewById(R.id.textView1);
        titleView.setText(alarmName);

        // -1 selects the default weather background. An OutOfMemoryError while decoding is caught,
        // so the alarm goes on without a background.
        try {
            setBackground(-1);
        } catch (OutOfMemoryError e) {
            Log.e("T", "Fehler Standard-Bitmap", e);
        }

        textSwitcher = (TextSwitcher) findViewById(R.id.textSwitcher1);
        textSwitcher.setFactory(new TextSwitcherFactory(this));
        // The date is shown at once, before the page list is filled.
        textSwitcher.setCurrentText(getDateText());

        updateCopyright();

        Animation slideInLeft = AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left);
        Animation slideOutRight = AnimationUtils.loadAnimation(this, android.R.anim.slide_out_right);

        // Only the outgoing slide is set to 2000 ms; the incoming slide keeps its resource
        // duration.
        slideOutRight.setDuration(2000);

        textSwitcher.setInAnimation(slideInLeft);
        textSwitcher.setOutAnimation(slideOutRight);

        textSwitcher.getInAnimation().setAnimationListener(new InAnimationListener(this));

        // A non-positive page time marks the paging step as started and done, so afterInit() never
        // schedules reminderTask.
        if (pageTimeSec <= 0) {
            timeUpdateDone = true;
            timeUpdateStarted = true;
        }

        // With TTS off, the TTS step is marked done at once so init() does not wait for it.
        if (!ttsEnabled) {
            ttsStarted = true;
            ttsDone = true;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> permsToRequest = new ArrayList<>();

            for (String perm : LanguageUtil.REQUIRED_PERMISSIONS) {
                if (checkSelfPermission(perm) != PackageManager.PERMISSION_GRANTED) {
                    permsToRequest.add(perm);
                }
            }

            // Only permissions not yet granted are requested. permissionsPending holds back the
            // name and provider steps until the result arrives.
            if (!permsToRequest.isEmpty()) {
                requestPermissions(permsToRequest.toArray(new String[permsToRequest.size()]), Var.REQUEST_CODE_PERMISSIONS);
                permissionsPending = true;
            }
        }

        // Setup continues in InitThread, off the onCreate call.
        new InitThread(this).start();

        AppLog.log("Wecker", "wairBeforePlaying: " + waitBeforePlaying, this);

        if (waitBeforePlaying > 0) {
            // Scheduled two seconds after the wait; for example, waitBeforePlaying 10 gives 12000
            // ms. init() itself starts the player only once secondsSinceStart() is greater than
            // the wait.
            new Timer().schedule(new DelayedPlayTask(this), (waitBeforePlaying + 2) * 1000);
        }

        fallbackTimer = new Timer();
        // Runs FallbackTimeoutTask 45 seconds after creation unless stopAlarm() cancels the timer
        // first.
        fallbackTimer.schedule(new FallbackTimeoutTask(this), 45000);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
    }


    private void sVibrate() {
        Vibrator v = (Vibrator) this.getSystemService(
                Context.VIBRATOR_SERVICE);
        // Waits 1000 ms, vibrates 1000 ms, and repeats from index 0 until exVibrate() cancels it.
        long[] pattern = new long[]{1000, 1000};
        if (v.hasVibrator()) {
            v.vibrate(pattern, 0);
        }
    }

    private void exVibrate() {
        AppLog.log("Wecker", "FUNC exVibrate", this);

        Vibrator v = (Vibrator) this.getSystemService(
                Context.VIBRATOR_SERVICE);
        // Stops the repeating pattern that sVibrate() started.
        v.cancel();
    }

    private void initProximity() {
        AppLog.log("Wecker", "initProx", this);
        sensorManager = (SensorManager) this
                .getSystemService(SENSOR_SERVICE);

        proximitySensor = sensorManager
                .getDefaultSensor(Sensor.TYPE_PROXIMITY);
        proximityListener = new ProximityListener(
                this);
        // Registers ProximityListener at the fastest rate; stopProximity() unregisters the same
        // listener and sensor in stopAlarm().
        sensorManager.registerListener(proximityListener, proximitySensor,
                SensorManager.SENSOR_DELAY_FASTEST);
    }

    private void stopProximity() {
        sensorManager.unregisterListener(proximityListener, proximitySensor);
    }

    /**
     * Swipe-Erkennung. Wechselt durch die Texte
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Swipes work only after setup is complete. Before that, every event is consumed without
        // effect.
        if (allDone) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    touchDownX = event.getX();
                    break;
                case MotionEvent.ACTION_UP:
                    touchUpX = event.getX();
                    // A right-to-left swipe moves forward and wraps to 0; a left-to-right swipe
                    // moves back and wraps to the last page. For example, with 3 pages, index 2
                    // swiped left goes to 0.
                    if (touchDownX > touchUpX) {

                        if (textIndex + 1 < texts.size()) {
                            textIndex += 1;

                            textSwitcher.setCurrentText(texts.get(textIndex));
                        } else {
                            textIndex = 0;

                            textSwitcher.setCurrentText(texts.get(textIndex));
                        }
                    } else if (touchDownX < touchUpX) {
                        if (textIndex - 1 >= 0) {
                            textIndex -= 1;

                            textSwitcher.setCurrentText(texts.get(textIndex));
                        } else {
                            textIndex = texts.size() - 1;

                            textSwitcher.setCurrentText(texts.get(textIndex));
                        }
                    }

                    updateCopyright();

                    break;
                default:
                    return super.onTouchEvent(event);
            }
        }

        return true;
    }

    boolean allDone = false;

    @Override
    protected void onPause() { // Wird ausgeführt, wenn Activity pausiert
        AppLog.log("Wecker", "FUNC OnPause", this);

        super.onPause();
    }

    @Override
    protected void onStop() {
        AppLog.log("Wecker", "FUNC OnStop", this);

        apiClient.disconnect();

        // If the activity stops while its window still has focus, the alarm snoozes, so sound does
        // not keep playing unseen.
        if (hasWindowFocus()) {
            AppLog.log("Wecker", "Wecker schlummern: Grund: onStop", this);
            snooze();
        }

        super.onStop();
    }

    @Override
    protected void onResume() {
        AppLog.log("Wecker", "FUNC onResume", this);

        super.onResume();
    }

    @Override
    protected void onDestroy() {
        try {
            // Snoozes when the activity is destroyed before a snooze or turn-off began. Any
            // throwable is caught so super.onDestroy() still runs.
            if (!goesToSleep) {
                AppLog.log("Wecker", "Wecker schlummern: Grund: onDestroy", this);
                snooze();
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }

        super.onDestroy();
    }

    private void initTts() {
        AppLog.log("Wecker", "FUNC initTTS", this);
        // Marked started first, so the nested init() calls do not create a second engine.
        ttsStarted = true;

        if (!goesToSleep) {
            // TtsInitListener handles the end of engine setup.
            tts = new TextToSpeech(this, new TtsInitListener(this));

            AppLog.log("Wecker", "3", this);
        } else {
            // When the alarm is already closing, the TTS step is marked done without an engine and
            // init() is called again.
            ttsDone = true;
            init();
        }
    }

    private void showTtsError(String error) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        Resources res = this.getResources();

        // The message puts the error text between two string resources.
        String errMessage = res.getString(R.string.alertTTS1) + " "
                + error + " " + res.getString(R.string.alertTTS2);

        builder.setTitle(R.string.errTTS).setMessage(errMessage);

        builder.setPositiveButton(R.string.ok, new TtsErrorOkListener(this));

        builder.setNegativeButton(R.string.abbrechen, new TtsErrorCancelListener(this));

        // The dialog is shown on the UI thread and only while the activity is not finishing.
        if (!this.isFinishing()) {
            runOnUiThread(new TtsErrorDialogRunnable(this, builder, error));
        }

        // The step counts as done even after an error, so setup completes and the alarm plays
        // without speech.
        ttsDone = true;
        init();
    }

    private int fadeIntervalMs;

    /**
     * Initialisiert den Media Player
     */
    private void initMediaPlayer() {
        AppLog.log("Wecker", "FUNC initMP", this);
        mediaStarted = true;

        // Solo mode on streamType is switched off again in stopAlarm().
        audioManager.setStreamSolo(streamType, true);

        AppLog.log("Wecker", "MaxStreamVol:" + maxStreamVolume, this);
        AppLog.log("Wecker", "CurrentVol:" + audioManager.getStreamVolume(streamType), this);
        AppLog.log("Wecker", "maxVol:" + ratedMaxVolume, this);

        savedVolume = audioManager.getStreamVolume(streamType);

        setVolumeControlStream(streamType);

        // With the ringer silent and TrotzStumm off, the stream is muted; in every other case it
        // is raised to its maximum and MediaPlayer levels shape the loudness.
        if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT
                && ignoreSilentMode == false) {
            audioManager.setStreamVolume(streamType, 0, 0);
        } else {
            audioManager.setStreamVolume(streamType, maxStreamVolume, 0);
        }

        if (playMode == Var.PLAY_MODE_PLAYLIST) {
            // The stored position advances by one when playlistStart is set. resolvePlaylistUri()
            // picks the track and stores the position it used.
            playlistPos = prefsHelper.get("PlaylistPos", -1,
                    alarmConfig.getAlarmId(), -1);

            if (playlistStart) {
                playlistPos += 1;
            }

            AppLog.log("Wecker", "POS:" + playlistPos, this);

            alarmUri = resolvePlaylistUri(MediaStore.Audio.Playlists.Members.getContentUri(MediaStore.VOLUME_EXTERNAL,
                    getPrefInt("PlaylistId", -1)));
        }

        AppLog.log("Wecker", "Datei:" + alarmUri.toString() + ";Pfad:"
                + alarmUri.getPath() + ";encPfad:" + alarmUri.getEncodedPath(), this);

        // In ringtone mode the chosen ringtone URI replaces whatever was set before.
        if (playMode == Var.PLAY_MODE_RINGTONE) {
            alarmUri = Uri.parse(getPrefString("RingtoneUri", "ERROR"));
        }

        if (playMode == Var.PLAY_MODE_NETWORK_STREAM) { // Radio
            WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
            // The Wi-Fi lock is held while streaming; stopAlarm() releases it in network-stream
            // mode.
            wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "mylock");
            wifiLock.acquire();

            ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

            boolean wifiOn = connManager
                    .getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected();
            boolean wifiRequired = getPrefBool("NurWlan", true);

            // Streams only when Wi-Fi is connected or NurWlan is off. Otherwise the URI is set to
            // a string that is not a stream address, and if setup throws, startMediaPlayer() moves
            // to the fallback tones.
            if (wifiOn || !wifiRequired) {

                String radioUri = getPrefString("RadioUrl", "ERROR");
                AppLog.log("Wecker", "URL:" + radioUri, this);

                alarmUri = Uri.parse(radioUri);

            } else {
                alarmUri = Uri.parse("NUR  WIFI!");

            }
        }

        // Mute mode creates no player, but mediaDone is still set so setup can finish.
        if (playMode != Var.PLAY_MODE_MUTE) {
            startMediaPlayer();
        }

        mediaDone = true;

        // Without TTS, or with FadeBeforeVoice, the ramp starts now; otherwise it is left to the
        // speech flow.
        if (!ttsEnabled || fadeBeforeVoice) {
            startVolumeFade();
        }
    }

    /**
     * Sucht in der Playlist den nächsten Titel ab der gespeicherten Position
     * und speichert die neue Position.
     */
    private Uri resolvePlaylistUri(Uri playlistUri) {
        // Returned unchanged when permission is missing, the cursor is null, the playlist is empty
        // or the query throws.
        Uri result = Uri.parse("ERROR");

        AppLog.log("Wecker", "PlaylistUri: " + playlistUri, this);

        // Über URI Playlistendaten abrufen
        ContentResolver resolver = getContentResolver();
        String[] playlistColumns = {MediaStore.Audio.Playlists.Members.AUDIO_ID, MediaStore.Audio.Playlists.Members.PLAY_ORDER, MediaStore.Audio.Playlists.Members.DATA};

        // Without storage permission a toast is shown and no position is stored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            showToast(R.string.noPermPlay, Toast.LENGTH_SHORT);

            return Uri.parse("ERROR");
        }

        int newPos = -1;

        try {
            Cursor cursor = resolver.query(playlistUri, playlistColumns, null, null, MediaStore.Audio.Playlists.Members.PLAY_ORDER + " ASC");

            if (cursor != null) {
                cursor.moveToFirst();

                AppLog.log("Wecker", "while1", this);

                int maxPos = -1;

                // The first pass finds the highest PLAY_ORDER. A stored position past it wraps to
                // 0, so after the last track the playlist starts again.
                while (!cursor.isAfterLast()) {

                    int pos = cursor.getInt(cursor
                            .getColumnIndex(MediaStore.Audio.Playlists.Members.PLAY_ORDER));
                    AppLog.log("Wecker", "playOrder: " + pos + " maxPos:" + maxPos, this);

                    if (pos > maxPos) {
                        maxPos = pos;
                    }
                    cursor.moveToNext();
                }
                cursor.moveToFirst();

                if (playlistPos > maxPos) {
                    playlistPos = 0;
                }

                AppLog.log("Wecker", "While2 pos:" + playlistPos, this);
                int playOrder;
                int bestPosition = -1;

                // Rows arrive in ascending PLAY_ORDER, and each higher one becomes the candidate
                // until one reaches playlistPos. For example, with orders 0, 1, 2 and playlistPos
                // 1, row 0 is taken, then row 1 stops the loop.
                while (cursor.isAfterLast() == false) {
                    int audioId = cursor
                            .getInt(cursor
                                    .getColumnIndex(MediaStore.Audio.Playlists.Members.AUDIO_ID));
                    playOrder = cursor
                            .getInt(cursor
                                    .getColumnIndex(MediaStore.Audio.Playlists.Members.PLAY_ORDER));
                    String data = cursor
                            .getString(cursor
                                    .getColumnIndex(MediaStore.Audio.Playlists.Members.DATA));

                    AppLog.log("Wecker", "AudioID:" + audioId + ";playOrder:"
                            + playOrder + ";Data:" + data, this);

                    if (playOrder > bestPosition) {
                        newPos = playOrder;
                        result = Uri.parse(data);

                        if (result != null) {
                            AppLog.log("Wecker", "URI:" + result.toString(), this);
                        } else {
                            AppLog.log("Wecker", "uri null", this);
                        }

                        if (playOrder >= playlistPos) {
                            break;
                        }

                        bestPosition = playOrder;
                    }

                    cursor.moveToNext();
                }

                cursor.close();
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

        // Saved even when nothing was found, in which case the value is -1.
        prefsHelper.put("PlaylistPos", newPos, alarmConfig.getAlarmId(), -1);
        playlistPos = newPos;

        return result;
    }

    /**
     * Starts Mediaplayer
     */
    private void startMediaPlayer() {
        try {
            AppLog.log("Wecker", "FUNC startMediaplayer", this);
            AppLog.log("Wecker", "URI:" + alarmUri.toString(), this);

            // A new player is created on every attempt, including each fallback from
            // findAlarmTone().
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(streamType);

            mediaPlayer.setDataSource(this, alarmUri);

            mediaPlayer.prepare();

            AppLog.log("Wecker", "12", this);

            // The first playlist track plays once when NextSongAfterSong is set; any other source
            // or fallback loops.
            if (playMode == Var.PLAY_MODE_PLAYLIST && toneAttempt == 0 && nextSongAfterSong) {
                mediaPlayer.setLooping(false);
            } else {
                mediaPlayer.setLooping(true);
            }

            AppLog.log("Wecker", "12", this);


            if (!goesToSleep) {
                mediaPlayer.start();
                AppLog.log("Wecker", "12", this);
                // Playback starts at minVolume; the fade or the speech flow raises it from there.
                mediaPlayer.setVolume(minVolume, minVolume);
                if (playMode == Var.PLAY_MODE_PLAYLIST && toneAttempt == 0 && nextSongAfterSong) {
                    mediaPlayer.setOnCompletionListener(new PlaybackCompletionListener(this));
                }
            }
        } catch (Exception e) {
            // Any failure while preparing or starting moves on to the next fallback tone, after
            // the failed player is released. findAlarmTone() raises toneAttempt before calling
            // back here, so this chain ends after the fifth fallback.
            e.printStackTrace();
            if (mediaPlayer != null) {
                mediaPlayer.release();
            }

            findAlarmTone();
        }

    }

    private void saveSnoozeCount(int count) {
        AppLog.log("Wecker", "setBereitsGeschlummert(" + count + ")", this);
        SharedPreferences snoozePrefs = getSharedPreferences("com.cyrovik.schlummern",
                MODE_PRIVATE);
        Editor edit = snoozePrefs.edit();
        // Same key that onCreate reads. snooze() stores the old count plus one, and turnOff()
        // stores 0.
        edit.putInt("Alarm" + this.alarmId + "Schlummer", count);
        edit.commit();
    }

    /**
     * Get the name of the weekday
     *
     * @param day the day
     * @return localized name of the day
     */
    private String getWeekdayName(int day) {
        AppLog.log("Wecker", "FUNC getWochentag", this);
        String weekday = "";
        // Maps Calendar day constants to string resources. Any other value gives an empty string.
        switch (day) {
            case Calendar.SUNDAY:
                weekday = getResources().getString(R.string.sonntag);
                break;
            case Calendar.MONDAY:
                weekday = getResources().getString(R.string.montag);
                break;
            case Calendar.TUESDAY:
                weekday = getResources().getString(R.string.dienstag);
                break;
            case Calendar.WEDNESDAY:
                weekday = getResources().getString(R.string.mittwoch);
                break;
            case Calendar.THURSDAY:
                weekday = getResources().getString(R.string.donnerstag);
                break;
            case Calendar.FRIDAY:
                weekday = getResources().getString(R.string.freitag);
                break;
            case Calendar.SATURDAY:
                weekday = getResources().getString(R.string.samstag);
                break;
        }
        return weekday;
    }

    /**
     * Get the name of the month
     *
     * @param month the month
     * @return localized name of the month
     */
    private String getMonthName(int month) {
        AppLog.log("Wecker", "FUNC getMonat", this);
        String monthString = "";
        // Maps Calendar month constants (0-based) to string resources. Any other value gives an
        // empty string.
        switch (month) {
            case Calendar.JANUARY:
                monthString = getResources().getString(R.string.januar);
                break;
            case Calendar.FEBRUARY:
                monthString = getResources().getString(R.string.februar);
                break;
            case Calendar.MARCH:
                monthString = getResources().getString(R.string.marz);
                break;
            case Calendar.APRIL:
                monthString = getResources().getString(R.string.april);
                break;
            case Calendar.MAY:
                monthString = getResources().getString(R.string.mai);
                break;
            case Calendar.JUNE:
                monthString = getResources().getString(R.string.juni);
                break;
            case Calendar.JULY:
                monthString = getResources().getString(R.string.juli);
                break;
            case Calendar.AUGUST:
                monthString = getResources().getString(R.string.august);
                break;
            case Calendar.SEPTEMBER:
                monthString = getResources().getString(R.string.september);
                break;
            case Calendar.OCTOBER:
                monthString = getResources().getString(R.string.oktober);
                break;
            case Calendar.NOVEMBER:
                monthString = getResources().getString(R.string.november);
                break;
            case Calendar.DECEMBER:
                monthString = getResources().getString(R.string.dezember);
                break;
        }
        return monthString;
    }

    /**
     * FUNC datum
     */
    final Map<String, String> buildDateMap() {
        AppLog.log("Wecker", "FUNC datum", this);

        Map<String, String> map = new HashMap<String, String>();

        // Marked started so init() does not call this method a second time.
        dateStarted = true;

        // The date introduction goes into speechText through appendSpeech(), which drops it if the
        // length limit would be passed.
        appendSpeech(this.getResources().getString(R.string.datum1));

        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(System.currentTimeMillis());

        String weekday = getWeekdayName(now.get(Calendar.DAY_OF_WEEK));
        String day = getOrdinal(now.get(Calendar.DATE));
        String month = getMonthName(now.get(Calendar.MONTH));
        String year = String.valueOf(now.get(Calendar.YEAR));

        // Adds the time, hour, minute and period entries, so one map carries both date and time
        // placeholders.
        map.putAll(buildTimeMap());

        map.put("weekday", weekday);
        map.put("day", day);
        map.put("month", month);
        map.put("year", year);

        // The reason is spoken only when announcing is on and the name is not the generic alarm
        // string.
        if (announceReason && alarmName != null && !alarmName.isEmpty()
                && !alarmName.equals(getResources().getString(R.string.alarm))) {

            String reason;

            // Informal German uses the reasonD string; every other case uses reasonS. The name
            // follows after a colon, as in "<reason>: <name>. ".
            if (informal && LanguageUtil.getLanguage(this).equals("de")) {
                reason = getResources().getString(R.string.reasonD);
            } else {
                reason = getResources().getString(R.string.reasonS);
            }

            reason += ": " + alarmName + ". ";
            appendSpeech(reason);
        }

        map.put("alarmname", alarmName);

        String subtitle = getDateText();

        AppLog.log("Wecker", "TVI v:" + textIndex, this);
        // From -1 to 0 on the first call, so the date page added below is the page shown.
        textIndex += 1;
        AppLog.log("Wecker", "TVI n:" + textIndex, this);

        appendSubtitle(subtitle, null);

        dateDone = true;

        return map;
    }

    private void appendSubtitle(String text, String subtitle) {
        // Empty or null texts add no page. An empty subtitle is stored as null, and both lists
        // grow together so their indexes stay aligned.
        if (text != null && !text.isEmpty()) {
            texts.add(text);

            if (subtitle != null && subtitle.isEmpty()) {
                subtitle = null;
            }

            subtitles.add(subtitle);
        }
    }

    private String getDateText() {
        AppLog.log("Wecker", "FUNC getTag", this);

        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(System.currentTimeMillis());

        String dateText = "";

        // In German the weekday and the datum5 resource come first and the day gets a dot. Other
        // languages get no weekday and an English suffix: day 22 gives "22nd" followed by month
        // and year.
        if (LanguageUtil.getLanguage(this).equals("de")) {
            dateText += getWeekdayName(now.get(Calendar.DAY_OF_WEEK));
            dateText += getResources().getString(R.string.datum5);
        }

        dateText += now.get(Calendar.DATE);

        if (LanguageUtil.getLanguage(this).equals("de")) {
            dateText += ".";
        } else {
            String ending;

            switch (now.get(Calendar.DATE)) {
                case 1:
                // 1, 21 and 31 take "st", 2 and 22 take "nd", 3 and 23 take "rd", and every other
                // day, including 11 to 13, takes "th".
                case 21:
                case 31:
                    ending = "st";
                    break;
                case 2:
                case 22:
                    ending = "nd";
                    break;
                case 3:
                case 23:
                    ending = "rd";
                    break;
                default:
                    ending = "th";
            }

            dateText += ending;
        }

        dateText += " " + getMonthName(now.get(Calendar.MONTH));
        dateText += " " + now.get(Calendar.YEAR);

        return dateText;
    }

    private void startAfterInit() {
        // Marks the display step started and done, then calls init() so the final status is
        // logged.
        convertStarted = true;
        convertDone = true;
        init();
    }

    private void showNotification() {
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
                this);

        Intent notificationIntent = new Intent(this, NotiAct.class);

        // Tapping the notification opens NotiAct in a new task, kept out of history and recents,
        // with the alarm id and name.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

        notificationIntent.putExtra("AlarmId", this.alarmId);
        notificationIntent.putExtra("name", alarmName);

        PendingIntent contentIntent = PendingIntent.getActivity(this, 36564,
                notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        mBuilder.setContentTitle(
                getResources().getString(R.string.weckerdp) + " " + alarmName)
                .setContentText(getResources().getString(R.string.schlummern));

        mBuilder.setSmallIcon(R.drawable.app_ic_launcher);

        mBuilder.setContentIntent(contentIntent);

        // Fortschrittsbalken
        if (showProgressInNotification) {
            // The bar's maximum is the snooze length in seconds and it starts at 0.
            mBuilder.setProgress(snoozeSeconds, 0, false);
        }

        // Ongoing and not auto-cancelled, so it stays until onCreate of the next ring cancels
        // NOTIFICATION_ID.
        mBuilder.setOngoing(true);
        mBuilder.setAutoCancel(false);

        notification = mBuilder.build();

        mNotificationManager.notify(NOTIFICATION_ID, notification);

        AppLog.log("Wecker", "NotifyE", this);

        if (showProgressInNotification) {
            Editor editor = getSharedPreferences("com.cyrovik.prefs", MODE_PRIVATE).edit();
            editor.putInt("NotiPid", this.alarmId);
            // Stores the wake time for ProgressService; for example, snoozeSeconds 300 gives now
            // plus 300000 ms.
            editor.putLong("NotiPwake", System.currentTimeMillis() + (snoozeSeconds * 1000));
            editor.commit();
            startService(new Intent(this, ProgressService.class));
        }
    }

    /**
     * Aktualisiert die Zeitanzeige
     * FUNC timen
     */
    final void updateTimeDisplay() {
        AppLog.log("Wecker", "FUNC timen", this);

        // Posted to the UI thread, so a timer thread can call it.
        runOnUiThread(new UpdateTimeRunnable(this));
    }

    final void updateCopyright() {
        if (textIndex >= 0) {
            String subtitle = subtitles.get(textIndex);

            if (subtitle == null || subtitle.isEmpty()) {
                copyrightView.setVisibility(View.INVISIBLE);
            } else {
                copyrightView.setText(getString(R.string.copyright) + " " + subtitle);
                copyrightView.setVisibility(View.VISIBLE);
            }
        }
    }

    final void stepVolumeFade() {
        AppLog.log("Wecker", "FUNC volFunc", this);
        fadeVolume += fadeStep;

        // The timer is cancelled on the first tick that passes maxVolume, so the last level
        // applied is the highest one at or below it.
        if (fadeVolume > maxVolume) {
            volumeFadeTimer.cancel();
        } else {
            // The level is applied only after the media step and while the alarm is not closing.
            if (mediaDone && !goesToSleep) {
                if (mediaPlayer != null) {
                    mediaPlayer.setVolume(fadeVolume, fadeVolume);
                }
            }
        }
    }

    /**
     * Führt die noch ausstehenden Initialisierungsschritte aus.
     * FUNC init
     */
    final void init() {
        AppLog.log("Wecker", "FUNC init", this);

        // Checked here and again after the status logs; both return before any step begins.
        if (goesToSleep) {
            AppLog.log("Wecker", "Init abgebrochen, da goesSleep", this);
            return;
        }

        String initsDone = "";
        String initsOpen = "";

        // The blocks below only build log lines describing which steps are done, open, running or
        // not yet begun; they do not change state.
        if (mediaDone) {
            initsDone += "MP, ";
        } else {
            initsOpen += "MP, ";
        }
        if (nameDone) {
            initsDone += "Name, ";
        } else {
            initsOpen += "Name, ";
        }
        if (convertDone) {
            initsDone += "ConvertTv, ";
        } else {
            initsOpen += "ConvertTV, ";
        }
        if (dateDone) {
            initsDone += "Datum, ";
        } else {
            initsOpen += "Datum, ";
        }
        if (timeUpdateDone) {
            initsDone += "TimU, ";
        } else {
            initsOpen += "TimU, ";
        }
        if (providersDone) {
            initsDone += "Provider, ";
        } else {
            initsOpen += "Provider, ";
        }
        if (!permissionsPending) {
            initsDone += "Permissions, ";
        } else {
            initsOpen += "Permissions, ";
        }
        if (ttsDone) {
            initsDone += "TTS, ";
        } else {
            initsOpen += "TTS, ";
        }
        if (allDone) {
            initsDone += "Alles";
        }

        String initsBegun = "";
        String initsNotBegun = "";

        /**
         * Wenn Aktion begonnen wurde, aber noch nicht beendet ist, ...
         * ...anderenfalls ...
         */
        if (convertStarted && !convertDone) {
            initsBegun += "convertTv, ";
        } else if (!convertStarted) {
            initsNotBegun += "convertTv, ";
        }

        if (nameStarted && !nameDone) {
            initsBegun += "Name, ";
        } else if (!nameStarted) {
            initsNotBegun += "Name, ";
        }

        if (dateStarted && !dateDone) {
            initsBegun += "Datum, ";
        } else if (!dateStarted) {
            initsNotBegun += "Datum, ";
        }

        if (mediaStarted && !mediaDone) {
            initsBegun += "MP, ";
        } else if (!mediaStarted) {
            initsNotBegun += "MP, ";
        }

        if (timeUpdateStarted && !timeUpdateDone) {
            initsBegun += "TimU, ";
        } else if (!timeUpdateStarted) {
            initsNotBegun += "TimU, ";
        }

        if (ttsStarted && !ttsDone) {
            initsBegun += "TTS, ";
        } else if (!ttsStarted) {
            initsNotBegun += "TTS, ";
        }

        if (providersStarted && !providersDone) {
            initsBegun += "Provider, ";
        } else if (!providersStarted) {
            initsNotBegun += "Provider, ";
        }

        AppLog.log("Wecker", "INIT: Bereits begonnen: " + initsBegun, this);
        AppLog.log("Wecker", "INIT: Noch nicht begonnen: " + initsNotBegun, this);
        AppLog.log("Wecker", "INIT: Bereits abgeschlossen: " + initsDone, this);
        AppLog.log("Wecker", "INIT: Noch nicht abgeschlossen: " + initsOpen, this);

        if (goesToSleep) {
            AppLog.log("Wecker", "Init abgebrochen, da goesSleep", this);
            return;
        }


        // The name step waits for permissions because queryUserName() may read the contacts
        // profile. Each step calls init() again, so later steps often run in that nested call, and
        // the started flags keep them from running twice.
        if (!permissionsPending && !nameStarted) {
            nameStarted = true;
            replacements.putAll(buildNameMap());
            nameDone = true;
            init();
        }

        // Starts playback only once more seconds have passed than the wait. With a wait of 0,
        // secondsSinceStart() returns at least 1, so playback starts at once.
        if (!mediaStarted && waitBeforePlaying < secondsSinceStart()) {
            initMediaPlayer();
            init();
        }
        if (!dateStarted) {
            replacements.putAll(buildDateMap());
            init();
        }

        // No nested init() follows: readProviders() calls init() once the providers report
        // completion.
        if (!providersStarted && !permissionsPending) {
            providersStarted = true;
            loadProviders();
        }

        if (ttsEnabled && !ttsStarted) {
            initTts();
            init();
        }

        // Requires every done flag and no pending permissions; allDone is set before afterInit(),
        // so nested init() calls cannot run it twice.
        if (mediaDone && providersDone && dateDone && nameDone && ttsDone && !allDone && !permissionsPending) {
            allDone = true;
            afterInit();
        }
    }

    private void loadProviders() {
        String language = LanguageUtil.getLanguage(this);

        // Language, formality, snooze count and speech type go to the providers along with this
        // activity.
        ProviderData data = new ProviderData(this, this, alarmConfig, language, informal, snoozeCount, speechType);

        providers = ProviderManager.createProviders(this, data);

        String status = "";

        if (showInitView) {
            initView.setVisibility(View.VISIBLE);
        }

        // Only active providers are loaded, and each one is listed as loading in the status text.
        for (DataProvider prov : providers) {
            if (ProviderManager.isActive(prov, this)) {
                prov.load();
                status += "LOAD " + prov.getName() + "\n";
            }
        }

        if (showInitView) {
            initView.setText(status);
        }

        // Called once directly after all loads start, so providers that finished immediately are
        // read without waiting for a callback.
        onLoadFinished();
    }


    private void readProviders() {
        if (!providersRead) {
            providersRead = true;
            String allProviders = "";

            if (providers != null) {
                boolean allAvailable = true;

                for (DataProvider provider : providers) {
                    if (ProviderManager.isActive(provider, this)) {
                        // A cached provider contributes display pages. A provider that is needed
                        // or cached but has neither fresh nor cached data marks the set as
                        // incomplete.
                        boolean isCached = ProviderManager.isCached(provider, this, alarmConfig, snoozeCount);

                        boolean required = providerNeedsLoad(provider);

                        boolean textAvail = false;

                        if (provider.getDisplayTexts() != null && isCached) {
                            textAvail = true;
                        }

                        if ((required || isCached) && !provider.hasData() && !provider.hasCachedData()) {
                            allAvailable = false;
                            AppLog.log("Wecker", provider.getName() + " data is not avaible!", this);
                        }

                        if (textAvail) {
                            String subtitle = provider.getCopyright();

                            for (String text : provider.getDisplayTexts()) {
                                appendSubtitle(text, subtitle);
                            }
                        }

                        boolean speakAvail = false;

                        // Speech text counts only for providers this ring needs. It is appended to
                        // allProviders and stored under the provider's replacement key and extra
                        // replacements.
                        if (required && provider.getSpeechText() != null && !provider.getSpeechText().isEmpty()) {
                            speakAvail = true;
                        }

                        AppLog.log("Wecker", "PROVIDE RREAD TEXT " + provider.getSpeechText() + ";", this);

                        if (speakAvail) {
                            allProviders = allProviders + " " + provider.getSpeechText() + " ";

                            if (provider.getReplacementKey() != null) {
                                replacements.put(provider.getReplacementKey(), provider.getSpeechText());
                            }
                            if (provider.getReplacements() != null) {
                                replacements.putAll(provider.getReplacements());
                            }
                        }


                        String subtitle = provider.getCopyright();

                        if (!textAvail && speakAvail && provider.showCopyrightPage()
                                && subtitle != null && !subtitle.isEmpty()) {
                            appendSubtitle(provider.getName() + "\n"
                                    + getString(R.string.copyright) + " " + subtitle, subtitle);
                        }
                    }

                }

                // Missing data starts ProviderService for this alarm, and ProviderServiceStarter
                // runs on the UI thread; this ring continues with what is available.
                if (!allAvailable) {
                    runOnUiThread(new ProviderServiceStarter(this));

                    Intent intent = new Intent(this, ProviderService.class);
                    intent.putExtra("AlarmId", alarmId);
                    startService(intent);
                }
            } else {
                AppLog.log("Wecker", "Providers null", this);
            }

            // Set even when empty, so the default text has a value to append.
            replacements.put("allProviders", allProviders);
            providersDone = true;
            init();
        }
    }

    private boolean providerNeedsLoad(DataProvider provider) {
        return ProviderManager.isRequired(provider, this, alarmConfig, snoozeCount);
    }

    private void afterInit() {
        AppLog.log("Wecker", "FUNC afterInit " + goesToSleep, this);

        if (goesToSleep) {
            return;
        }

        // Runs before the remaining work. Its nested init() sees allDone already set and does not
        // re-enter this method.
        startAfterInit();

        // Each branch applies one raise and one lower step; unless a step hits a limit, the index
        // ends where it started.
        if (maxStreamVolume == ratedMaxVolume) {
            audioManager.adjustStreamVolume(streamType, AudioManager.ADJUST_LOWER, 0);
            audioManager.adjustStreamVolume(streamType, AudioManager.ADJUST_RAISE, 0);
        } else {
            audioManager.adjustStreamVolume(streamType, AudioManager.ADJUST_RAISE, 0);
            audioManager.adjustStreamVolume(streamType, AudioManager.ADJUST_LOWER, 0);
        }

        AppLog.log("Wecker", "afterConvertTv", this);

        if (pageTimeSec > 0 && !timeUpdateStarted) {
            timeUpdateStarted = true;
            // Pages flip every pageTimeSec seconds, first after one full period; for example, 8
            // gives 8000 ms.
            reminderTimer.schedule(reminderTask, pageTimeSec * 1000,
                    pageTimeSec * 1000);
            timeUpdateDone = true;
        }

        AppLog.log("Wecker", "waitBeforeSpeaking:" + speakingDelay + ";timeSinceStart"
                + secondsSinceStart(), this);

        // Speaks now if the delay has passed, otherwise schedules the remainder; for example, a
        // delay of 15 at second 6 waits 9000 ms.
        if (ttsEnabled && (secondsSinceStart() >= speakingDelay)) {
            speakTts();
        } else if (ttsEnabled) {
            speakTimer = new Timer();
            speakTimer.schedule(new SpeakDelayTask(this), (speakingDelay - secondsSinceStart()) * 1000);
        }
    }

    final void startVolumeFade() {
        if (!goesToSleep && !fadeRunning) {
            // Any earlier fade timer is cancelled before a new one starts; the first tick comes
            // after one full interval.
            if (volumeFadeTimer != null) {
                volumeFadeTimer.cancel();
                volumeFadeTimer.purge();
            }
            volumeFadeTimer = new Timer();
            volumeFadeTimer.schedule(new VolumeFadeTask(this), fadeIntervalMs,
                    fadeIntervalMs);

            fadeRunning = true;
        }
    }

    final void stopVolumeFade() {
        if (fadeRunning) {

            fadeRunning = false;

            if (volumeFadeTimer != null) {
                volumeFadeTimer.cancel();
            }

            // Playback drops back to minVolume and the ramp restarts from there on the next
            // startVolumeFade().
            if (mediaPlayer != null) {
                mediaPlayer.setVolume(minVolume, minVolume);
            }

            fadeVolume = minVolume;
        }
    }

    /**
     * Spricht Text
     * FUNC SpeakTTS
     */
    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    final void speakTts() {
        AppLog.log("Wecker", "FUNC SpeakTTS", this);

        try {
            // Remaining rings are the limit minus snoozes taken. For example, 3 and 1 give "2";
            // exactly 1 uses the ein string, and 0 or less uses kein.
            int wakeUpTimes = maxWakeUpTimes - snoozeCount;
            String wakeUpTimesSpeech;

            if (wakeUpTimes > 1) {
                wakeUpTimesSpeech = String.valueOf(wakeUpTimes);
            } else if (wakeUpTimes == 1) {
                wakeUpTimesSpeech = getResources().getString(R.string.ein);
            } else {
                wakeUpTimesSpeech = getResources().getString(R.string.kein);
            }

            replacements.put("wakeUpTimes", wakeUpTimesSpeech);

            if (tts != null && !goesToSleep) {
                // The utterance id lets SpeechProgressListener recognise this speech. Stream and
                // volume route the speech to streamType at speechVolume.
                HashMap<String, String> params = new HashMap<>();
                params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "messageID");
                params.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(streamType));
                params.put(TextToSpeech.Engine.KEY_PARAM_VOLUME, String.valueOf(speechVolume));

                tts.setOnUtteranceProgressListener(new SpeechProgressListener(this, params));

                AppLog.log("Wecker", "HashMap", this);

                AppLog.log(
                        "Wecker",
                        "String länge:" + speechText.length()
                                + " intmax" + Integer.MAX_VALUE, this);

                speechText.replace("du", "Sie");
                speechText.replace("dich", "Sie");

                tts.setSpeechRate(speechRate);

                // The text is rebuilt and split right before speaking, so it contains the latest
                // replacements. Only the first chunk is queued here, replacing anything still
                // queued.
                splitSpeechText();

                tts.speak(speechChunks[0], TextToSpeech.QUEUE_FLUSH, params);

                AppLog.log("Wecker", "setVol", this);
            }
        } catch (Throwable throwable) {
            AppLog.log(throwable, this);
            Crashlytics.logException(throwable);
        }
    }

    /**
     * Teilt den Sprechtext in Stücke, die die TTS-Engine verarbeiten kann.
     */
    final void splitSpeechText() {
        String spText = buildSpeechText();

        int max;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            max = TextToSpeech.getMaxSpeechInputLength();
        } else {
            max = 3000;
        }

        // Text at or over the engine limit is cut into chunks 50 characters shorter than the
        // limit. For example, limit 4000 and length 8000 give size 3950 and chunks 0 to 3950, 3950
        // to 7900 and 7900 to 8000.
        if (spText.length() >= max) {
            int size = max - 50;

            speechChunks = new String[(spText.length() / size) + 1];
            int chunk = 0;

            for (int i = 0; i < spText.length(); i += size) {
                String currentString;

                if (i + size >= spText.length()) {
                    currentString = spText.substring(i);
                } else {
                    currentString = spText.substring(i, i + size);
                }

                speechChunks[chunk] = currentString;
                chunk += 1;
            }
        } else {
            speechChunks = new String[1];
            speechChunks[0] = spText;
        }
    }

    /**
     * Ändert den Hintergrund
     *
     * @param resID Wetter-ID für den Standardhintergrund oder -1
     */
    @SuppressLint("NewApi")
    public void setBackground(int resID) {
        int id = 0;

        AppLog.log("Wecker", "FUNC setBackground " + resID, this);

        String filename = prefs.getString("HintergrundBild", "default");

        // With the default image, WeatherBackground picks a drawable from the stored location and
        // weather id; -1 is replaced by a fixed default id.
        if (filename.equals("default")) {
            SharedPreferences weatherPrefs = getSharedPreferences("com.cyrovik.wetter", MODE_PRIVATE);

            float lon = weatherPrefs.getFloat("Lon", 0f);
            float lat = weatherPrefs.getFloat("Lat", 0f);

            int weatherId = resID == -1 ? 113 : resID;

            WeatherBackground defaultBackground = new WeatherBackground(lat, lon, weatherId);
            id = defaultBackground.getBackgroundId();
        }

        // Holiday images replace the id, but id is used only for the default image, so a custom
        // picture still wins.
        if (holidayDesign) {
            if (isChristmas()) {
                id = R.drawable.christmas;
            } else if (isNewYearsEve()) {
                id = R.drawable.silvester;
            } else if (isNewYear()) {
                id = R.drawable.newyear;
            }
        }

        // The display size is read only for the log line at the end.
        Display display = getWindowManager().getDefaultDisplay();

        Point size = new Point();

        display.getSize(size);

        BitmapFactory.Options opt = new BitmapFactory.Options();
        // Decodes with purgeable, shareable options; on API 16 and up setBackground is used, older
        // versions use setBackgroundDrawable.
        opt.inPurgeable = true;
        opt.inInputShareable = true;

        if (filename.equals("default")) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                BitmapDrawable drawable = new BitmapDrawable(getResources(),
                        BitmapFactory.decodeResource(getResources(), id,
                                opt));

                backgroundLayout.setBackground(drawable);
            } else {
                BitmapDrawable drawable = new BitmapDrawable(getResources(),
                        BitmapFactory.decodeResource(getResources(), id,
                                opt));
                backgroundLayout.setBackgroundDrawable(drawable);
            }

        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                BitmapDrawable drawable = new BitmapDrawable(getResources(),
                        BitmapFactory.decodeFile(filename, opt));
                backgroundLayout.setBackground(drawable);
            } else {
                BitmapDrawable drawable = new BitmapDrawable(getResources(),
                        BitmapFactory.decodeFile(filename, opt));
                backgroundLayout.setBackgroundDrawable(drawable);
            }
        }

        AppLog.log("Wecker", "SIZE:" + size.x + ";!" + size.y + " id:" + id
                + " pfad:" + filename, this);
    }

    /**
     * This method shows a Toast.
     *
     * @param messageId the messageId for the string resource of the message that will be shown.
     */
    private void showToast(int messageId, int duration) {
        AppLog.log("Wecker", "FUNC showToast", this);

        // Posted to the UI thread so that background threads can show toasts.
        runOnUiThread(new ToastRunnable(this, messageId, duration));
    }

    private void showMessageToast(String message, int duration) {
        AppLog.log("Wecker", "FUNC showToast", this);
        runOnUiThread(new MessageToastRunnable(this, message, duration));
    }

    private Map<String, String> buildNameMap() {
        AppLog.log("Wecker", "FUNC getName", this);

        String name = prefs.getString("UserName", "UNKNOWN");

        // "UNKNOWN" means no name is stored yet. A non-empty result is saved so later rings skip
        // the query, while an empty or null result leaves the marker for another try.
        if (name.equals("UNKNOWN")) {
            name = queryUserName();

            if (name != null && !name.isEmpty()) {
                Editor editor = prefs.edit();
                editor.putString("UserName", name);
                editor.commit();
            } else {
                name = "";
            }
        }

        Map<String, String> map = new HashMap<String, String>();
        map.put("name", name);
        return map;
    }

    private String queryUserName() {
        AppLog.log("Wecker", "FUNC getUserName", this);

        // Below Android M the permission is granted at install time; on newer versions it is
        // checked at runtime.
        boolean permissionsOk = Build.VERSION.SDK_INT < Build.VERSION_CODES.M || checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;

        if (permissionsOk) {
            String[] NAME_PROJECTION = new String[]{
                    ContactsContract.Profile.DISPLAY_NAME
            };
            Cursor cursor = getContentResolver().query(
                    ContactsContract.Profile.CONTENT_URI,
                    NAME_PROJECTION, null, null, null);

            // Returns null without permission, an empty string when there is no profile row or no
            // name, and otherwise the profile's display name; the cursor is closed in the finally
            // block on every path.
            if (cursor == null) {
                return "";
            }

            try {
                cursor.moveToFirst();

                if (cursor.isAfterLast()) {
                    return "";
                } else {
                    if (!cursor.isNull(0)) {
                        AppLog.log("Wecker", "UserName:" + cursor.getString(0), this);

                        return cursor.getString(0);
                    } else {
                        return "";
                    }
                }
            } finally {
                cursor.close();
            }
        } else {
            return null;
        }
    }

    /**
     * Versucht nacheinander Ersatz-Klingeltöne abzuspielen, wenn der
     * gewählte Ton nicht abgespielt werden konnte.
     */
    final void findAlarmTone() {
        AppLog.log("Wecker", "FUNC findAlarmtone;Versuch:" + toneAttempt, this);

        // Tries the default alarm, any default sound, notification, ringtone and then the app's
        // own sound, one per attempt.
        switch (toneAttempt) {
            case 0:
                alarmUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
                break;

            case 1:
                alarmUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALL);
                break;

            case 2:
                alarmUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                alarmUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
                break;

            case 4:
                // Ton der App
                alarmUri = Uri.parse("android.resource://com.cyrovik.wecker/2131099648");

                break;

            default:
                // keine weiteren Töne
                return;
        }

        // Raised before playing so that a failure inside startMediaPlayer() moves to the next
        // case.
        toneAttempt += 1;

        startMediaPlayer();
    }

    @Override
    public void onStart() {
        apiClient.connect();
        super.onStart();
    }

    @Override
    public void onMessageReceived(MessageEvent event) {
        AppLog.log("Wecker", "MessageReceived:" + event.getPath(), this);

        String path = event.getPath();

        // Commands act only after setup is complete and before the alarm began closing; paths are
        // compared exactly as written.
        if (path.equals("/mrk/sprechenderwecker/schlummern")) {
            if (allDone && !goesToSleep) {
                AppLog.log("Wecker", "Wecker schlummern: Grund: Wear", this);
                snooze();
            }
        } else if (path.equals("mrk/sprechenderwecker/ausschalten") && allDone && !goesToSleep) {
            AppLog.log("Wecker", "Wecker ausschalten: Grund: Wear", this);
            turnOff();
        }
    }

    private void sendWearMessages(String message) {
        AppLog.log("Wecker", "PlayActivity sendMessage" + message, this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // Blocks up to 3 seconds for the node list and up to 5 seconds per send, so it has to
            // run on a worker thread.
            NodeApi.GetConnectedNodesResult nodes = Wearable.NodeApi.getConnectedNodes(apiClient).await(3, TimeUnit.SECONDS);

            if (nodes.getStatus().isSuccess()) {
                for (Node node : nodes.getNodes()) {
                    sendWearMessage(message, node);
                }
            }
        }
    }

    private void sendWearMessage(String message, Node node) {
        String nodeId = node.getId();

        AppLog.log("Wecker", "sendMessage " + message + " to " + node.getDisplayName() + "(" + nodeId + ")", this);

        MessageApi.SendMessageResult result = Wearable.MessageApi.sendMessage(apiClient, nodeId, message, null).await(5L, TimeUnit.SECONDS);

        if (!result.getStatus().isSuccess()) {
            AppLog.log("Wecker", "ERROR: failed to send Message: " + result.getStatus(), this);
        } else {
            AppLog.log("Wecker", "Erfolgreich gesendet", this);
        }
    }


    protected void sendWearMessageAsync(String message) {
        // Runs the blocking send on WearSendThread so callers on the UI thread do not wait.
        new WearSendThread(this, message).start();
    }

    private String formatTime(Calendar calendar) {
        String minute = String.valueOf(calendar.get(Calendar.MINUTE));
        String hour = String.valueOf(calendar.get(Calendar.HOUR_OF_DAY));

        // German uses the 24-hour clock, as in "7 <uhr> 5"; other languages use the 12-hour spoken
        // phrase.
        return LanguageUtil.getLanguage(this).equals("de") ?
                (hour) + " " + getResources().getString(R.string.uhr) + " " + minute :
                FuzzyTimeTts(calendar.get(Calendar.MINUTE), calendar.get(Calendar.HOUR), calendar.get(Calendar.AM_PM));
    }

    private String FuzzyTimeTts(int minute, int hour, int amPm) {
        String phrase = "";

        // The next hour is taken before 0 becomes 12, so minute 45 at hour 0 reads "quarter to 1"
        // and at hour 11 "quarter to 12".
        int nextHour = hour + 1;

        // 12-Stunden-Uhr
        if (hour == 0) {
            hour = 12;
        }

        // Examples at hour 6: minute 20 gives "20 past 6", 7 gives "7 minutes past 6", 40 gives
        // "20 to 7" and 52 gives "8 minutes to 7".
        if (minute == 0) {
            phrase = hour + " o clock";
        } else if (minute == 15) {
            phrase = "quarter past " + hour;
        } else if (minute == 30) {
            phrase = "half past " + hour;
        } else if (minute == 45) {
            phrase = "quarter to " + nextHour;
        } else if (minute < 30 && minute % 5 == 0) {
            phrase = minute + " past " + hour;
        } else if (minute < 30 && minute % 5 != 0) {
            phrase = minute + " minutes past " + hour;
        } else if (minute > 30 && minute % 5 == 0) {
            phrase = (60 - minute) + " to " + nextHour;
        } else if (minute > 30 && minute % 5 != 0) {
            phrase = (60 - minute) + " minutes to " + nextHour;
        }

        phrase = phrase + " ";

        if (amPm == Calendar.AM) {
            // AM and PM are written as separate letters.
            phrase = phrase + "A M ";
        } else {
            phrase = phrase + "P M ";
        }

        return phrase;
    }

    private Map<String, String> buildTimeMap() {
        Map<String, String> map = new HashMap<String, String>();

        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(System.currentTimeMillis());

        // Minutes are not zero-padded, so five past seven gives "5"; hours follow the same 24- or
        // 12-hour rule as formatTime().
        String minutes = String.valueOf(now.get(Calendar.MINUTE));
        String hours;

        if (LanguageUtil.getLanguage(this).equals("de")) { // 24h Format
            hours = String.valueOf((now.get(Calendar.HOUR_OF_DAY)));
        } else { // 12h Format
            hours = String.valueOf((now.get(Calendar.HOUR)));
        }

        String period;

        if (now.get(Calendar.AM_PM) == Calendar.AM) {
            period = getResources().getString(R.string.am);
        } else {
            period = getResources().getString(R.string.pm);
        }

        map.put("time", formatTime(now));
        map.put("hour", hours);
        map.put("minute", minutes);
        map.put("period", period);

        return map;
    }

    final void snooze() {
        // Deactivation comes first, so a single alarm may be switched off even if the snooze is
        // ignored as a repeat.
        deactivateAlarm();

        if (!goesToSleep) {

            goesToSleep = true;

            // At the limit the flag is reset because turnOff() returns early while goesToSleep is
            // set.
            if (snoozeCount == maxWakeUpTimes) {
                goesToSleep = false;
                AppLog.log("Wecker", "Wecker ausschalten: Grund: Zu oft geschlummert", this);
                turnOff();
            } else {
                if (confirmDialog != null) {
                    confirmDialog.dismiss();
                }

                sendWearMessageAsync("mrk/sprechenderwecker/schlummern");

                // Stored before scheduling, so the next ring reads the new count.
                saveSnoozeCount(this.snoozeCount + 1);

                // Wecker nach Schlummerzeit starten
                AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
                Intent snoozeIntent = new Intent(this, WeckerSchlummerStarter.class);
                snoozeIntent.putExtra("AlarmId", alarmId);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // Request code 354 and the WeckerSchlummerStarter intent match the cancel in
                    // onCreate. FLAG_UPDATE_CURRENT replaces the extras of an existing pending
                    // snooze; for example, 300 seconds gives now plus 300000 ms.
                    am.setExact(AlarmManager.RTC_WAKEUP,
                            System.currentTimeMillis() + (snoozeSeconds * 1000),
                            PendingIntent.getBroadcast(this, 354, snoozeIntent,
                                    PendingIntent.FLAG_UPDATE_CURRENT));
                } else {
                    am.set(AlarmManager.RTC_WAKEUP,
                            System.currentTimeMillis() + (snoozeSeconds * 1000),
                            PendingIntent.getBroadcast(this, 354, snoozeIntent,
                                    PendingIntent.FLAG_UPDATE_CURRENT));
                }

                // Benachrichtigung erstellen
                showNotification();
                stopAlarm();
            }
        }

    }

    private boolean confirmAction(final boolean turnOff) {
        // With confirmSnooze set, a yes/no dialog is built and true is returned; the yes button
        // runs ConfirmListener with the same turnOff flag. False means no confirmation is needed.
        boolean needsConfirm = prefs.getBoolean("confirmSnooze", false);

        if (needsConfirm) {
            int messageId = turnOff ? R.string.confirmTurnOff : R.string.confirmSnooze;

            confirmDialog = new AlertDialog.Builder(this)
                    .setMessage(messageId)
                    .setPositiveButton(R.string.ja, new ConfirmListener(this, turnOff))
                    .setNegativeButton(R.string.nein, null)
                    .create();

            // The dialog is created in any case but shown only while the alarm is still active and
            // the activity is not finishing.
            if (!goesToSleep && !isFinishing()) {
                confirmDialog.show();
            }

            return true;
        } else {
            AppLog.log("Wecker", "Keine Bestätigung erforderlich", this);
            return false;
        }
    }

    private void deactivateAlarm() {
        // AlarmService decides whether this alarm should be switched off; test rings never change
        // the saved alarm.
        if (!testMode && AlarmService.shouldDeactivateAlarm(alarmId, this)) {
            AppLog.log("Wecker", "Alarm deaktiviert " + alarmId + " wegen Wecker necessary", this);

            SharedPreferences alarmPrefs = getSharedPreferences("com.cyrovik.alarms", MODE_PRIVATE);
            final Editor edit = alarmPrefs.edit();
            edit.putBoolean("Alarm" + alarmId + "Aktiviert", false);
            edit.commit();

            Log.i("Wecker", "Alarm " + alarmId + " deaktiviert");
        }
    }

    final void turnOff() {
        deactivateAlarm();

        if (goesToSleep) {
            return;
        }

        // Set before any other work so that repeated calls return early.
        goesToSleep = true;

        if (confirmDialog != null) {
            confirmDialog.dismiss();
        }

        /**
         * Sende Nachricht an Wear
         */
        sendWearMessageAsync("/mrk/sprechenderwecker/ausschalten");

        // Turning off resets the snooze count, so the next ring of this alarm counts as a first
        // ring.
        saveSnoozeCount(0);

        // Wecker nach 2 1/6 Min starten
        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Request code 99357 with FLAG_CANCEL_CURRENT replaces any earlier pending
            // AlarmRepeaterReceiver broadcast.
            am.setExact(AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis() + 130000,
                    PendingIntent.getBroadcast(this, 99357, new Intent(this,
                                    AlarmRepeaterReceiver.class),
                            PendingIntent.FLAG_CANCEL_CURRENT));
        } else {
            am.set(AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis() + 130000,
                    PendingIntent.getBroadcast(this, 99357, new Intent(this,
                                    AlarmRepeaterReceiver.class),
                            PendingIntent.FLAG_CANCEL_CURRENT));
        }

        stopAlarm();
    }

    private void stopAlarm() {
        int elapsedSec = (int) ((System.currentTimeMillis() - startTime) / 1000L);
        AppLog.log("Wecker", "Wecker hat " + elapsedSec + " Sekunden geweckt.", this);

        if (fallbackTimer != null) {
            fallbackTimer.cancel();
        }

        if (notifyTimer != null) {
            notifyTimer.cancel();
        }

        // Each group of releases has its own try, so one failure does not skip the rest.
        try {
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.release();
            }
        } catch (Throwable t) {

        }

        try {
            if (proximityEnabled) {
                stopProximity();
            }

            if (vibrateEnabled) {
                exVibrate();
            }

            wakeLock.release();
            if (playMode == Var.PLAY_MODE_NETWORK_STREAM) {
                wifiLock.release();
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }


        try {
            // The engine is stopped only once its step is marked done.
            if (ttsEnabled && tts != null && ttsDone) {
                tts.stop();
                tts.shutdown();
            }
        } catch (Throwable t) {
            // Fehler werden ignoriert
        }

        // Audio state goes back in this order: solo off, the stream's own volume, the alarm
        // volume, the speakerphone, then the mode.
        audioManager.setStreamSolo(streamType, false);
        audioManager.setStreamVolume(streamType, savedVolume, 0);
        audioManager.setStreamVolume(AudioManager.STREAM_ALARM, savedAlarmVolume, 0);
        audioManager.setSpeakerphoneOn(savedSpeakerphone);
        audioManager.setMode(savedMode);

        timeoutTimer.cancel();

        if (reminderTask != null) {
            reminderTask.cancel();
        }

        // snooze() and turnOff() set goesToSleep before they get here, so the timer is cancelled
        // whenever it exists.
        if (reminderTimer != null) {
            reminderTimer.cancel();
        }

        if ((fadeSkipped || !ttsEnabled) && !(fadeVolume + fadeStep > maxVolume) && volumeFadeTimer != null) {
            volumeFadeTimer.cancel();
        }

        // finish() comes after all resources are released.
        finish();
    }

    public String getOrdinal(int value) {
        String[] suffix = resources.getStringArray(R.array.ordnungszahlen);
        // Day numbers are 1-based and the array is 0-based, so day 1 uses element 0.
        return suffix[value - 1];
    }

    /**
     * Hängt Sprachtext an
     *
     * @param text the text
     */
    private void appendSpeech(String text) {
        int textLength = speechText.length();

        int maxLength;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            maxLength = TextToSpeech.getMaxSpeechInputLength();
        } else {
            maxLength = 4000;
        }

        // Text that would reach the limit is dropped as a whole, not shortened. For example, with
        // 3990 characters and a limit of 4000, a 20-character addition is skipped.
        if (text.length() + textLength < maxLength) {
            speechText = speechText + text;
        }
    }

    /**
     * Berechnet die vergangene Zeit in Sekunden, mindestens 1.
     *
     * @return the int
     */
    private int secondsSinceStart() {
        int seconds = (int) ((System.currentTimeMillis() - startTime) / 1000L);

        // The result is whole seconds rounded down and at least 1; for example, 900 ms gives 0,
        // which becomes 1.
        if (seconds <= 0) {
            seconds = 1;
        }

        return seconds;
    }

    /**
     * Builds the text that is used by TTS engine to speak the alarm.
     *
     * @return the string
     */
    private String buildSpeechText() {
        String text = "";

        switch (alarmConfig.speechType) {
            case Var.ENUM_CHECK_ANSAGE:
                text = buildDefaultText();
                break;
            case Var.ENUM_OWN_ANSAGE:
                // The errIndv string is used when no announcement is stored or the stored one is
                // empty.
                text = getResources().getString(R.string.errIndv);
                String announcement = alarmConfig.getString("Ansage", text);
                if (!announcement.isEmpty()) {
                    text = announcement;
                }
                break;
        }

        Iterator<String> iterator = replacements.keySet().iterator();

        // %defaultText% is replaced first, so the placeholders inside the default text are filled
        // by the loop below.
        text = text.replace("%defaultText%", buildDefaultText());

        while (iterator.hasNext()) {
            String key = iterator.next();

            if (key != null && replacements.get(key) != null) {
                text = text.replace("%" + key + "%", replacements.get(key));
            }
        }

        // The non-greedy pattern removes each %...% tag that has no value, one tag per match, and
        // puts a space in its place.
        text = text.replaceAll("\\%.*?\\%", " "); // Remove not declared / parsed tags
        AppLog.log("Wecker", "TEXT:" + text, this);

        return text;
    }

    @SuppressWarnings("UnnecessaryLocalVariable")
    private String buildDefaultText() {
        String text = "";
        // Three variants: formal German, informal German, and English for any other language. Each
        // is built from placeholders that buildSpeechText() fills.
        if (LanguageUtil.getLanguage(this).equals("de") && !informal) {
            if (speakDateOld) {
                text = "%salutation% %name%. "
                        + "Wir haben heute %weekday%, den %day% %month% %year%. ";
            } else {
                text = "%salutation% %name%. ";
            }

            // Hour and minute come from buildTimeMap(), so "Es ist 7 Uhr 5" for five past seven.
            text = text + "Es ist %hour% Uhr %minute% . ";

            if (replacements.get("alarmname") != null) {
                if (!replacements.get("alarmname").equals("Alarm") && announceReason) {
                    String reason = "Ich  wecke Sie aus folgendem Grund: %alarmname%. ";
                    text = text + reason;
                }
            }

            if (holidayDesign) {
                if (isChristmas()) {
                    text += "Ich wünsche Ihnen frohe Feiertage! ";
                } else if (isNewYearsEve()) {
                    text += "Ich wünsche Ihnen einen guten Rutsch ins neue Jahr! ";
                } else if (isNewYear()) {
                    text += "Ich wünsche Ihnen ein frohes neues Jahr! ";
                }
            }

            // The provider sentences follow the greeting, time, reason and holiday wish, and come
            // before the wake-up count.
            text = text + replacements.get("allProviders");

            // kein means no rings remain and gives the last-chance sentence; any other count is
            // spoken through %wakeUpTimes%.
            if (readWakeUpTimes) {
                if (replacements.get("wakeUpTimes") != null
                        && replacements.get("wakeUpTimes").equals(resources.getString(R.string.kein))) {
                    text = text
                            + "Letzte Chance zum Aufstehen. Ich werde Sie kein weiteres Mal wecken.";
                } else {
                    text = text
                            + "Ich werde Sie noch %wakeUpTimes% mal wecken .";
                }
            }
        } else if (LanguageUtil.getLanguage(this).equals("de") && informal) {

            if (speakDateOld) {
                text = "%salutation% %name%. "
                        + "Wir haben heute %weekday%, den %day% %month% %year%. ";
            } else {
                text = "%salutation% %name%. ";
            }

            text = text + "Es ist %hour% Uhr %minute%. ";

            if (replacements.get("alarmname") != null) {
                if (!replacements.get("alarmname").equals("Alarm") && announceReason) {
                    String reason = "Ich  wecke dich aus folgendem Grund: %alarmname%. ";
                    text = text + reason;
                }
            }

            if (holidayDesign) {
                if (isChristmas()) {
                    text += "Ich wünsche dir frohe Feiertage! ";
                } else if (isNewYearsEve()) {
                    text += "Ich wünsche dir einen guten Rutsch ins neue Jahr! ";
                } else if (isNewYear()) {
                    text += "Ich wünsche dir ein frohes neues Jahr! ";
                }
            }

            text = text + replacements.get("allProviders");

            if (readWakeUpTimes) {
                if (replacements.get("wakeUpTimes") != null
                        && replacements.get("wakeUpTimes").equals(resources.getString(R.string.kein))) {
                    text = text
                            + "Letzte Chance zum Aufstehen, ich werde dich kein weiteres Mal wecken.";
                } else {
                    text = text
                            + "Ich werde dich noch %wakeUpTimes% mal wecken.";
                }
            }
        } else {
            if (speakDateOld) {
                text = "%salutation% %name%. "
                        + "We have %weekday%, the %day% of %month% %year%. ";
            } else {
                text = "%salutation% %name%. ";
            }

            text = text + "It is %time% . ";

            if (replacements.get("alarmname") != null) {
                if (!replacements.get("alarmname").equals("Alarm") && announceReason) {
                    String reason = "This is your %alarmname% alarm. ";
                    text = text + reason;
                }
            }

            if (holidayDesign) {
                if (isChristmas()) {
                    text += "I wish you happy holidays! ";
                } else if (isNewYearsEve()) {
                    // The coming year is taken from the snapshot in calendar plus one.
                    text += "I wish you a good start into the new year " + (calendar.get(Calendar.YEAR) + 1) + "! ";
                } else if (isNewYear()) {
                    text += "I wish you a happy new year! ";
                }
            }

            text = text + replacements.get("allProviders");

            if (readWakeUpTimes) {
                if (replacements.get("wakeUpTimes") != null
                        && replacements.get("wakeUpTimes").equals(resources.getString(R.string.kein))) {
                    text = text + "Last chance to wake up.";
                } else if (replacements.get("wakeUpTimes").equals(getString(R.string.ein))) {
                    text = text
                            + "I will wake you up one time.";
                } else {
                    text = text
                            + "I will wake you up %wakeUpTimes% times.";
                }
            }

        }
        return text;
    }

    private boolean isChristmas() {
        // This uses the time captured in onCreate(), not the current time. December 24 to 26 count
        // as Christmas.
        int month = calendar.get(Calendar.MONTH);

        if (month == Calendar.DECEMBER) {
            int day = calendar.get(Calendar.DAY_OF_MONTH);

            if (day >= 24 && day <= 26) {
                return true;
            }
        }

        return false;
    }

    private boolean isNewYearsEve() {
        // Compares the snapshot taken in onCreate, as isChristmas() does.
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);


        return (month == Calendar.DECEMBER && day == 31);
    }

    private boolean isNewYear() {
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        return (month == Calendar.JANUARY && day == 1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == Var.REQUEST_CODE_PERMISSIONS) {
            // The flag is cleared whatever was granted; the steps that need a permission check it
            // themselves and fall back.
            permissionsPending = false;
            init();
        }
    }

    @Override
    public void onLoadFinished() {
        String status = "";
        boolean finished = true;

        if (providers != null) {
            for (DataProvider provider : providers) {
                // Every active provider must be finished; unfinished ones are listed as LOAD and
                // finished ones as DONE.
                if (ProviderManager.isActive(provider, this)) {
                    if (!provider.isFinished()) {
                        AppLog.log("Wecker", provider.getName() + " isn't finsihed", this);

                        status += "LOAD " + provider.getName() + "\n";
                        finished = false;
                    } else {
                        status += "DONE " + provider.getName() + "\n";
                    }
                }
            }
        }

        if (showInitView) {
            // The status view is updated on the UI thread because providers may report from other
            // threads.
            runOnUiThread(new ShowLoadStatusRunnable(this, status));
        }

        if (finished) {
            AppLog.log("Wecker", "all Providers are finished", this);

            if (showInitView) {
                runOnUiThread(new HideLoadStatusRunnable(this));
            }

            // readProviders() runs its body once, so further completion reports after this have no
            // effect.
            readProviders();
        }
    }

    private boolean getPrefBool(String name, boolean defaultValue) {
        // Per-alarm lookups that pass this alarm's id and snooze count, so a value can differ per
        // alarm and per snooze.
        return prefsHelper.get(name, defaultValue, alarmId, snoozeCount);
    }

    private String getPrefString(String key, String defaultValue) {
        return prefsHelper.get(key, defaultValue, alarmId, snoozeCount);
    }

    private int getPrefInt(String name, int defaultValue) {
        return prefsHelper.get(name, defaultValue, alarmId, snoozeCount);
    }
}
