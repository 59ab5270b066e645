/*
 * Drives one ringing alarm from its start to a snooze or turn-off. The constructor reads the
 * alarm's settings, takes a wake lock, saves and changes the audio routing and starts the timeout
 * and emergency timers. It then calls init() on a background thread, and init() runs again from
 * timers and callbacks until name, date, media player, data providers and text-to-speech are all
 * ready, after which afterInit() starts speaking. Providers report through dataLoadFinished, which
 * fills speakMap, the placeholder table parseText applies to the pieces prepareText cuts from the
 * announcement. snooze and turnOff lead to snoozeIgnoreDlg or turnOffIgnoreDlg, which set the
 * shared stop flag goesSleep, schedule the next wake-up and call exit to release the player, locks
 * and speech engine and restore the saved audio state.
 */
package com.cyrovik.wecker.helper;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.cyrovik.wecker.Log_;
import com.cyrovik.wecker.R;
import com.cyrovik.wecker.Var;
import com.cyrovik.wecker.activity.AlarmActivity;
import com.cyrovik.wecker.activity.MainActivity;
import com.cyrovik.wecker.alarm.Alarm;
import com.cyrovik.wecker.dataprovider.ProviderManager;
import com.cyrovik.wecker.dataprovider.listener.DataLoadFinishedListener;
import com.cyrovik.wecker.dataprovider.provider.DataProvider;
import com.cyrovik.wecker.dataprovider.provider.ProviderData;
import com.cyrovik.wecker.preferences.PreferenceManager;
import com.cyrovik.wecker.receiver.AlarmRepeaterReceiver;
import com.cyrovik.wecker.receiver.AlarmSnoozeStarter;
import com.cyrovik.wecker.service.AlarmBackgroundService;
import com.cyrovik.wecker.service.AlarmService;
import com.cyrovik.wecker.service.ProgressService;
import com.cyrovik.wecker.service.ProviderService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Registered with the data providers as their completion listener; an AlarmActivity attached
 * through setActivity gets the same provider callbacks and is told to stop in exit.
 */
public class AlarmSoundHelper implements DataLoadFinishedListener {

    private static final String TAG = "AlarmSoundHelper";
    /**
     * Fraction added to currentVol on each fade tick; with startVol 0.1 and endVol 1 the fade
     * takes 18 ticks, the same divisor timeBetweenSteps is built from.
     */
    private final float stepsVol = 0.05F;
    private boolean isInTestMode = false;
    private int stream = AudioManager.STREAM_ALARM;
    /**
     * Index of the next fallback tone tried by findAlarmtone; any value above 0 also makes
     * startMediaplayer loop the current source instead of moving on through the playlist.
     */
    private int versuch = 0;
    private float startVol = 0.1F;
    private float endVol = 1F;
    private float whileSpeechVol = 0.1F;
    /**
     * Music level as a fraction from 0 to 1; volFunc raises it, resetFading puts it back to
     * startVol, and convertPercentToVolume maps it before it reaches the player.
     */
    private float currentVol = startVol;
    private boolean ttsDone = false;
    private MediaPlayer mp;
    private boolean vorlesen, expertMode, expertModeMusic, ignoreMute, increaseVol, prox;
    private boolean fadeBeforeVoice, onlyNextPlaylistFirst, playNextSongAfterSong;
    /**
     * anzSollSprechen is how many full rounds of the text are spoken, and anzBereitsGesprochen
     * counts the finished rounds; playlistPos holds the play order of the current playlist song
     * and stays -1 until a playlist is read.
     */
    private int anzSollSprechen, anzBereitsGesprochen = 0, ansageArt, timeBetweenSteps, maxStreamVol, playlistPos = -1;
    /**
     * Snoozes already taken for this alarm, read from and written to the com.cyrovik.schlummern
     * preferences; in the expert modes it also selects which round's settings the get helpers
     * read.
     */
    public int bereitsGeschlummert;
    private int waitBeforeSpeaking, waitBeforePlaying, schlummerZeit;
    public int schlummerAnz;
    private int volBefore, proxCount = 0;
    private int playMode;
    /**
     * Each init step has a begin flag, set when the step starts so init() never starts it twice,
     * and a done flag; allInit turns true only once, when all done flags are set, and guards the
     * single call to afterInit.
     */
    private boolean initTTS = false, initName = false, beginInitTTS = false, beginInitName = false, beginInitDatum = false, beginInitMP = false;
    private boolean initMP = false, initDatum = false, readWakeUpTimes = true, allInit = false;
    /**
     * Set by snoozeIgnoreDlg or turnOffIgnoreDlg; timers, TTS callbacks, init() and the player
     * paths check it and stop acting once it is true.
     */
    public boolean goesSleep;
    private boolean mindestWecken, randomP, firstWakeUp, playlistNext, zeitAbgelaufen = false, oldIsSpeakerOn;
    private int oldAudioMode;
    /**
     * completeTime is when the last playlist song ended, used to ignore a second completion
     * callback within one second.
     */
    private long startTime, completeTime = 0;
    private String text;
    private float speechRate, speechVol;
    private Vibrator vibratorService;
    public String alarmName;
    private int id;
    private Context context;
    /**
     * volTimer runs the fade, timeoutTimer ends the ring after its duration, pauseTimer waits out
     * a spoken pause, emergencyTimer forces init after 45 s, and repeatSpeakingTimer starts the
     * next spoken round.
     */
    private Timer volTimer, timeoutTimer, pauseTimer, emergencyTimer, repeatSpeakingTimer;
    private PowerManager.WakeLock wakeLock;
    /**
     * Spoken pieces built by prepareText; textToSpeakIndex points at the piece being spoken and is
     * reset to 0 after each round.
     */
    private String[] textToSpeakArr;
    private Uri uri;
    private SensorManager sensorManager;
    private Sensor sensor;
    SensorEventListener proxListener;
    private boolean beginInitProvider = false, initProvider = false;
    private AudioManager audio;
    private Calendar now;
    private Alarm alarm;
    private PreferenceManager preferenceManager;
    private Resources res;
    private SharedPreferences prefs;
    private Map<String, String> speakMap;
    private AlarmActivity activity;
    /**
     * Allows ProviderService to be started at most once when some provider had no data.
     */
    private boolean doDataLoad = true;
    private DataProvider[] providers;
    private boolean allProvidersFinished = false;
    WifiManager.WifiLock wifiLock;
    private TextToSpeech tts;
    /**
     * Keeps startFading from starting a second fade; resetFading clears it so the next round can
     * fade again.
     */
    private boolean isFading = false;
    private int textToSpeakIndex = 0;

    /**
     * Does all synchronous setup; the intent must carry AlarmId and may carry a "test" flag, which
     * stops deactivateIfNeccessary from switching the alarm off.
     */
    public AlarmSoundHelper(Context c, Intent intent) {
        context = c;
        startTime = System.currentTimeMillis();

        preferenceManager = new PreferenceManager(context);
        now = Calendar.getInstance();
        now.setTimeInMillis(System.currentTimeMillis());

        goesSleep = false;


        // Wakes the screen for the ring; exit releases it.
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                "wecker:alarm");
        wakeLock.acquire();


        speakMap = new HashMap<>();


        if (intent.getBooleanExtra("test", false)) {
            isInTestMode = true;
        }


        res = c.getResources();

        // Stores the start time of this ring under "last".
        SharedPreferences sp = c.getSharedPreferences("mrk-wls", Context.MODE_PRIVATE);
        SharedPreferences.Editor e = sp.edit();
        e.putLong("last", System.currentTimeMillis());
        e.commit();
        NotificationHelper.cancelSnoozeNotification(c);
        // The snooze alarm in snoozeIgnoreDlg uses the same receiver and request code 354, and
        // PendingIntent matching ignores extras, so this cancel drops any snooze still pending
        // before this ring.
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        Intent snoozeIntent = new Intent(c, AlarmSnoozeStarter.class);
        PendingIntent sender = PendingIntent.getBroadcast(c, 354, snoozeIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        am.cancel(sender);

        prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(c);
        text = " ";
        id = intent.getIntExtra("AlarmId", -1);
        SharedPreferences snoozePrefs = c.getSharedPreferences("com.cyrovik.schlummern",
                Context.MODE_PRIVATE);
        bereitsGeschlummert = snoozePrefs.getInt("Alarm" + id + "Schlummer", 0);
        // A negative stored count is treated as no snooze taken.
        if (bereitsGeschlummert < 0) {
            bereitsGeschlummert = 0;
        }
        alarm = new Alarm(id, bereitsGeschlummert, c, false);
        Log_.d(TAG, "BereitsGeschlummert:" + bereitsGeschlummert + " ID:" + id, c);

        Log_.d(TAG, "Lese Einstellungen", c);

        alarmName = alarm.getName();
        // The setting is in seconds; 60 gives 60000 ms until timeoutTimer fires.
        long klingeldauer = prefs.getInt("Klingeldauer", Var.DEFAULT_KLINGELDAUER) * 1000;
        vorlesen = alarm.talk;
        expertMode = preferenceManager.getBoolean("expertMode", false, id, -1);
        expertModeMusic = preferenceManager.getBoolean("musicExpertMode", false, id,
                -1);
        // Read once expertMode is known, so the setting of this snooze round applies.
        readWakeUpTimes = getBoolean("readWakeUpTimes", true);
        // In expert mode each snooze round has its own announcement type; otherwise round 0's
        // setting applies to every round.
        ansageArt = expertMode ? preferenceManager.getInt("AnsageArt", Var.DEFAULT_ANSAGE_ART, id,
                bereitsGeschlummert) : preferenceManager.getInt("AnsageArt", Var.DEFAULT_ANSAGE_ART,
                id, 0);
        playMode = getIntegerMusic("PlayMode", Var.DEFAULT_PLAY_MODE);


        ignoreMute = prefs.getBoolean("TrotzStumm", true);
        anzSollSprechen = prefs.getInt("AnzahlSprechen", Var.DEFAULT_ANZAHL_SPRECHEN);
        increaseVol = prefs.getBoolean("raiseVolume", true);
        prox = prefs.getBoolean("prox", false);
        // Maps the stored value to a TTS rate multiplier, so 50 gives 50 / 100 + 0.5 = 1.0, the
        // normal rate.
        speechRate = prefs.getInt("SpeechRate", Var.DEFAULT_SPEECH_RATE) / 100F + 0.5F;
        mindestWecken = prefs.getBoolean("MindestWecken", true);
        boolean useMusicStream = prefs.getBoolean("UseMusicStream", false);
        // Fading during the announcement is only possible when raising the volume is on at all.
        fadeBeforeVoice = prefs.getBoolean("FadeBeforeVoice", false) && increaseVol;
        onlyNextPlaylistFirst = getBoolean("OnlyNextPlaylist", false);
        playNextSongAfterSong = prefs.getBoolean("NextSongAfterSong", true);
        waitBeforeSpeaking = prefs.getInt("VerzogerungBeforeSpeaking", Var.DEFAULT_VERZOGERUNG_BEFORE_SPEAKING);
        waitBeforePlaying = prefs.getInt("WaitBeforePlaying", Var.DEFAULT_WAIT_BEFORE_PLAYING);

        double fadeSeconds = prefs.getInt("Geschwindigkeit", Var.DEFAULT_GESCHWINDIGKEIT);
        uri = Uri.parse(getStringMusic("Uri", "ERROR"));
        schlummerZeit = prefs.getInt("Schlummerzeit", Var.DEFAULT_SCHLUMMERZEIT);
        schlummerAnz = preferenceManager.getInt("Wiederholen",
                Var.DEFAULT_WIEDERHOLEN, id, -1);
        // Stored as percentages; 80 becomes 0.8.
        endVol = prefs.getInt("maxVol-new", Var.DEFAULT_MAXVOL) / 100F;
        speechVol = prefs.getInt("SpeechVol", Var.DEFAULT_SPEECH_VOL) / 100F;
        startVol = prefs.getInt("MinVol", Var.DEFAULT_MIN_VOL) / 100F;

        boolean airplaneMode = prefs.getBoolean("DeactivateAirplanemode", false);
        boolean wifi = prefs.getBoolean("ActivateWifi", false);
        boolean bt = prefs.getBoolean("ActivateBt", false);


        // Music starts at startVol and drops back to that level whenever a spoken piece starts.
        currentVol = whileSpeechVol = startVol;
        Log_.d(TAG, "whileSpeechVol:" + whileSpeechVol, c);

        firstWakeUp = bereitsGeschlummert == 0;
        int playlistPlayMode = getIntegerMusic("playlistPlayMode", Var.DEFAULT_PLAYLIST_PLAY_MODE);
        // Mode 1 moves to the next song only on the first ring, so snooze rounds replay the same
        // song; any other mode always moves on, and mode 2 also picks at random.
        playlistNext = (playlistPlayMode != 1) || firstWakeUp;
        randomP = (playlistPlayMode == 2);


        // Spreads the fade over about fadeSeconds in 18 ticks, so 36 s gives 36 / 18 * 1000 = 2000
        // ms between ticks.
        timeBetweenSteps = (int) (((fadeSeconds / (18)) * 1000));


        if (uri == null | uri.getPath() == null || uri.getPath().equals("ERROR")) {
            Log.e("T", "Fehlerhafte Uri");
        }

        audio = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);

        if (useMusicStream)
            stream = AudioManager.STREAM_MUSIC;
        maxStreamVol = audio.getStreamMaxVolume(stream);

        Log_.d(TAG, "isWiredHeadset: " + audio.isWiredHeadsetOn(), c);


        // Mode and speakerphone are saved for exit to restore, and changed only when no call is
        // active so a call is not rerouted.
        oldAudioMode = audio.getMode();
        oldIsSpeakerOn = audio.isSpeakerphoneOn();
        TelephonyManager tm = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
            audio.setMode(AudioManager.MODE_NORMAL);
            audio.setSpeakerphoneOn(true);
        }
        // The previous level is restored in exit; level 3 holds until initMP sets the final level.
        volBefore = audio.getStreamVolume(stream);
        audio.setStreamVolume(stream, 3, 0);

        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // Hours 2 to 11 get the morning greeting, 12 to 14 midday, 15 to 17 afternoon and 18 to 22
        // evening; 23, 0 and 1 get the night greeting.
        if (hour >= 2 && hour <= 22) {
            if (hour >= 2 && hour < 12) {
                speakMap.put("salutation", res.getString(R.string.begrMorgen));
            } else if (hour >= 12 && hour < 15) {
                speakMap.put("salutation", res.getString(R.string.begrMittag));
            } else if (hour >= 15 && hour < 18) {
                speakMap.put("salutation", res.getString(R.string.begrNachmittag));
            } else if (hour >= 18 && hour <= 22) {
                speakMap.put("salutation", res.getString(R.string.begrAbend));
            } else
                speakMap.put("salutation", "");
        } else {
            speakMap.put("salutation", res.getString(R.string.begrNacht));
        }

        SensorManager sm = (SensorManager) c.getSystemService(Context.SENSOR_SERVICE);
        // Without a proximity sensor the option is switched off, so exit does not unregister a
        // listener that was never added.
        if (sm.getDefaultSensor(Sensor.TYPE_PROXIMITY) == null)
            prox = false;

        if (prox)
            initProx();

        if (alarm.vibrate)
            vibrate();
        timeoutTimer = new Timer();
        // When the ring time is up and the announcement must finish first, this returns, and the
        // TTS onDone handler snoozes after the last round instead.
        timeoutTimer.schedule(new TimerTask() {
            public void run() {
                zeitAbgelaufen = true;
                if (vorlesen && mindestWecken && !ttsDone)
                    return; // warte bis sprechen zuende
                Log_.d(TAG, "AlarmActivity snooze: Grund: Schlummer Timer", context);
                snoozeIgnoreDlg();
            }
        }, klingeldauer);

        // Writing this system setting is only attempted below API 17.
        if (airplaneMode && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Settings.System.putInt(c.getContentResolver(),
                    Settings.System.AIRPLANE_MODE_ON, 0);
            c.sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED));
        }

        if (wifi) {
            WifiManager wmanager = (WifiManager) c
                    .getSystemService(Context.WIFI_SERVICE);
            if (!wmanager.isWifiEnabled())
                wmanager.setWifiEnabled(true);
        }
        if (bt) {
            if (c.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH)) {
                BluetoothAdapter bluetoothAdapter;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    BluetoothManager bluetoothManager =
                            (BluetoothManager) c.getSystemService(Context.BLUETOOTH_SERVICE);
                    bluetoothAdapter = bluetoothManager.getAdapter();
                } else {
                    bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                }
                if (!bluetoothAdapter.isEnabled())
                    bluetoothAdapter.enable();
            }

        }

        // TTS
        if (!vorlesen) {
            beginInitTTS = true;
            initTTS = true;
        }

        // Runs the first init off the calling thread, since initMP prepares the player
        // synchronously.
        new Thread() {
            public void run() {
                init();
            }
        }.start();

        Log_.d(TAG, "wairBeforePlaying: " + waitBeforePlaying, c);
        // initMP waits until waitBeforePlaying < timeSinceStart(), so a second init is scheduled
        // after that point; with 5 s it fires at 7 s, when 7 > 5 lets the player start.
        if (waitBeforePlaying > 0) {
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    init();
                }
            }, (waitBeforePlaying + 2) * 1000);
        }

        // Forces init after 45 s if setup has not finished and no start delay is set, and tells
        // the activity with a null provider; it cancels itself after one run.
        emergencyTimer = new Timer();
        emergencyTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (goesSleep)
                    return;
                Log_.d(TAG, "Notfall Timer!", context);
                if (!allInit) {
                    if (waitBeforePlaying == 0 && waitBeforeSpeaking == 0) {
                        init();
                        if (activity != null)
                            activity.dataLoadFinished(null);
                    }
                }
                if (emergencyTimer != null)
                    emergencyTimer.cancel();

            }
        }, 45000);

        NotificationHelper.showAlarmsAreActiveNotification(context);
    }

    /**
     * Providers may have finished before the activity is attached, so those already ready are
     * passed on to it here; later ones arrive through dataLoadFinished.
     */
    public void setActivity(AlarmActivity activity) {
        this.activity = activity;
        this.context = activity;
        if (providers != null) {
            for (DataProvider provider : providers) {
                if (provider.isReady())
                    activity.dataLoadFinished(provider);
            }
        }

    }

    public void setContext(Context c) {
        this.context = c;
    }

    private void vibrate() {
        vibratorService = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // Waits 1000 ms, vibrates 1000 ms and repeats from index 0 until exVibrate cancels it.
        long[] pattern = {1000, 1000};
        if (vibratorService.hasVibrator())
            vibratorService.vibrate(pattern, 0);
    }

    private void exVibrate() {
        Log_.d(TAG, "FUNC exVibrate", context);
        vibratorService.cancel();
    }

    private void initProx() {
        Log_.d(TAG, "initProx", context);
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

        // Snoozes on the third reported sensor change: proxCount is 0 and 1 on the first two
        // events and reaches 2 on the third.
        proxListener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                Log_.d(TAG, "ABSTAND:" + event.values[0], context);
                if (proxCount >= 2) {
                    Log_.d(TAG, "AlarmActivity snooze: Grund: Näherungssensor", context);
                    snooze();

                }

                proxCount++;
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
            }
        };

        sensorManager.registerListener(proxListener, sensor,
                SensorManager.SENSOR_DELAY_FASTEST);
    }

    private void exProx() {
        sensorManager.unregisterListener(proxListener, sensor);
    }

    /**
     * Engine creation finishes asynchronously in onInit, which sets initTTS and calls init()
     * again; once goesSleep is set no engine is created and the step is marked done at once.
     */
    private void initTTS() {
        Log_.d(TAG, "FUNC initTTS", context);
        beginInitTTS = true;
        if (!goesSleep) {
            tts = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    Log_.d(TAG, "TTS Init", context);
                    // The alarm may have been snoozed while the engine was starting; the engine is
                    // then shut down and nothing else is done.
                    if (goesSleep) {
                        try {
                            if (tts != null) {
                                Log_.d(TAG, "TTS SHUTDOWN!", context);
                                tts.shutdown();
                            }

                        } catch (Throwable t) {
                            t.printStackTrace();
                            Log_.e(t, context);
                        }
                        return;

                    }
                    Log_.d(TAG, "TTS onInit Code:" + status, context);
                    if (status == TextToSpeech.ERROR) {
                        ttsError("?");
                        return;
                    }

                    try {
                        Locale locale;
                        Log_.d(TAG, text, context);

                        // Own announcements may use a per-alarm speech language, falling back to
                        // the app language when it is unset or empty; the check announcement
                        // always uses the app language.
                        if (ansageArt != Var.ENUM_CHECK_ANSAGE) {
                            String lang = getString("TextToSpeechLanguage", "NULL");
                            if (lang.equals("NULL") || lang.isEmpty())
                                locale = Var.getLocaleFromString(Var.getSprache(context));
                            else
                                locale = new Locale(lang);


                        } else {
                            locale = Var.getLocaleFromString(Var.getSprache(context));
                        }

                        Log_.d(TAG, "TTS Locale:" + locale, context);
                        int availability = tts.isLanguageAvailable(locale);
                        Log_.d(TAG, "TTS isLanguageAvaible: " + availability, context);
                        // isLanguageAvailable returns a negative code when the language is missing
                        // or unsupported; then ttsError shows the install dialog and speech goes
                        // on with the engine's current language.
                        if (availability >= 0) {
                            int result = tts.setLanguage(locale);
                            Log_.d(TAG, "TTS ERF:" + result, context);
                        } else {
                            ttsError(locale.toString());
                        }

                        initTTS = true;


                        init();
                    } catch (Throwable t) {
                        t.printStackTrace();
                        Log_.e(t, context);
                        // On this exception the step is still marked done so setup can finish;
                        // other failures leave initTTS false.
                        if (t instanceof IllegalArgumentException) {
                            Log_.d(TAG, "Versuche Workarround für TTS IllegalArgumentException", context);
                            initTTS = true;
                            init();
                        }
                    }

                }

            });
            Log_.d(TAG, "3", context);
        } else {
            initTTS = true;
            init();
        }
    }

    /**
     * Builds the install dialog, shows it on the UI thread when an activity is attached, and marks
     * TTS done at once so the alarm keeps going without waiting for an answer.
     */
    private void ttsError(final String errLan) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        String msg = context.getResources().getString(R.string.alertTTS, errLan);
        builder.setTitle(R.string.errTTS).setMessage(msg);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(
                        TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                try {
                    context.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    showToast(R.string.ttsInstallF, Toast.LENGTH_LONG);
                }
            }
        });
        builder.setNegativeButton(R.string.abbrechen,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        initTTS = true;
                        init();
                    }
                });

        if (activity != null && !activity.isFinishing())
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!activity.isFinishing() && !goesSleep)
                        try {
                            builder.show();
                        } catch (WindowManager.BadTokenException e) {
                            Log_.e(e, context);
                            showToast(String.format(context.getString(R.string.toastTTSMissing), errLan), Toast.LENGTH_SHORT);
                        }
                }
            });
        initTTS = true;
        init();
    }

    /**
     * Sets the stream's level and source, starts the player unless the mode is mute, then starts
     * the fade unless it has to wait for the announcement to end.
     */
    private void initMP() {
        Log_.d(TAG, "FUNC initMP", context);
        beginInitMP = true;
        // Solo mode silences other streams while the alarm plays; exit switches it off.
        audio.setStreamSolo(stream, true);
        Log_.d(TAG, "MaxStreamVol:" + maxStreamVol, context);
        int realVol = audio.getStreamVolume(stream);
        Log_.d(TAG, "CurrentVol:" + realVol, context);

        if (activity != null)
            activity.setVolumeControlStream(stream);

        // Below API 24 a silent ringer mutes the alarm stream unless "TrotzStumm" is on; otherwise
        // the stream goes to its maximum and the player's own volume does the fading.
        if (audio.getRingerMode() == AudioManager.RINGER_MODE_SILENT && !ignoreMute && Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
            audio.setStreamVolume(stream, 0, 0);
        else
            audio.setStreamVolume(stream, maxStreamVol, 0);

        // A playlist, a ringtone, a radio URL or no player at all. Any other value keeps the "Uri"
        // read in the constructor.
        if (playMode == Var.PLAY_MODE_PLAYLIST) {
            // The stored position is the play order of the song used last time; it is moved on by
            // one when playlistNext is set and resolved to a song by getSongFromPlaylistUri.
            playlistPos = preferenceManager.getInt("PlaylistPos", -1, alarm.getAlarmId(), -1);
            if (playlistNext)
                playlistPos++;
            Log_.d(TAG, "POS:" + playlistPos, context);
            Uri playListUriMedia = MediaStore.Audio.Playlists.Members
                    .getContentUri(MediaStore.VOLUME_EXTERNAL, getIntegerMusic("PlaylistId", -1));
            uri = getSongFromPlaylistUri(playListUriMedia);
        }
        Log_.d(TAG, "Datei:" + uri.toString() + ";Pfad:" + uri.getPath()
                + ";encPfad:" + uri.getEncodedPath(), context);

        if (playMode == Var.PLAY_MODE_RINGTONE)
            uri = Uri.parse(getStringMusic("RingtoneUri", "ERROR"));

        if (playMode == Var.PLAY_MODE_NETWORK_STREAM) {
            // The Wi-Fi lock keeps the connection up while streaming; exit releases it for this
            // play mode.
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "mylock");
            wifiLock.acquire();
            ConnectivityManager connManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            boolean connOk = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected();
            boolean wifiOnly = getBooleanMusic("NurWlan", true);
            // When only Wi-Fi is allowed and it is not connected, the radio address is not used.
            if (!connOk && wifiOnly) {
                uri = Uri.parse("NUR  WIFI!");
            } else {
                String url = getStringMusic("RadioUrl", "ERROR");
                Log_.d(TAG, "URL:" + url, context);

                uri = Uri.parse(url);
            }
        }

        if (playMode != Var.PLAY_MODE_MUTE)
            startMediaplayer();
        initMP = true;
        // Fading starts here only when nothing is spoken or it should run during speech; otherwise
        // the TTS onDone handler starts it.
        if (!vorlesen || fadeBeforeVoice)
            startFading();
    }

    /**
     * Returns the song for playlistPos and stores the play order it chose as "PlaylistPos"; when
     * permission is missing it returns "ERROR" and stores nothing.
     */
    private Uri getSongFromPlaylistUri(Uri playlistUri) {


        Uri uri = Uri.parse("ERROR");
        Log_.d(TAG, "PlaylistUri: " + playlistUri, context);
        ContentResolver cr = context.getContentResolver();
        String[] proj = new String[]{MediaStore.Audio.Playlists.Members.AUDIO_ID,
                MediaStore.Audio.Playlists.Members.PLAY_ORDER, MediaStore.Audio.Playlists.Members.DATA};
        // From API 23 the storage permission is checked at run time before reading the playlist.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
            showToast(R.string.noPermPlay, Toast.LENGTH_SHORT);
            return Uri.parse("ERROR");
        }
        int maxPos = -1;
        int newPos = -1;


        try {
            Cursor cur = cr.query(playlistUri, proj, null, null,
                    MediaStore.Audio.Playlists.Members.PLAY_ORDER + " ASC");
            if (cur != null) {
                cur.moveToFirst();
                Log_.d(TAG, "while1", context);
                // Random mode: move is relative to the first row, so songPos in 0..count-1 picks
                // any row. An empty playlist has no row to pick.
                if (randomP && cur.getCount() > 0) {
                    int max = cur.getCount();
                    Random rand = new Random();
                    int songPos = rand.nextInt(max);
                    cur.move(songPos);
                    String data = cur.getString(cur.getColumnIndex(MediaStore.Audio.Playlists.Members.DATA));
                    uri = Uri.parse(data);
                } else {
                    // First pass finds the highest play order, so a position past the end wraps
                    // back to the start.
                    while (!cur.isAfterLast()) {
                        int playOrder = cur.getInt(cur
                                .getColumnIndex(MediaStore.Audio.Playlists.Members.PLAY_ORDER));
                        Log_.d(TAG, "playOrder: " + playOrder + " maxPos:" + maxPos, context);
                        if (playOrder > maxPos) {
                            maxPos = playOrder;
                        }
                        cur.moveToNext();
                    }
                    cur.moveToFirst();
                    if (playlistPos > maxPos) {
                        playlistPos = 0;
                    }
                    Log_.d(TAG, "While2 pos:" + playlistPos, context);


                    // Takes the first song whose play order reaches playlistPos; with orders 1, 2,
                    // 3 and playlistPos 2 it stops on order 2, and with playlistPos 4 the wrap to
                    // 0 gives order 1.
                    while (!cur.isAfterLast()) {
                        int audioId = cur
                                .getInt(cur
                                        .getColumnIndex(MediaStore.Audio.Playlists.Members.AUDIO_ID));
                        int playOrder = cur.getInt(cur
                                .getColumnIndex(MediaStore.Audio.Playlists.Members.PLAY_ORDER));
                        String data = cur.getString(cur
                                .getColumnIndex(MediaStore.Audio.Playlists.Members.DATA));
                        Log_.d(TAG, "AudioID:" + audioId + ";playOrder:" + playOrder + ";Data:"
                                + data, context);
                        if (playOrder > newPos) {
                            uri = Uri.parse(data);
                            if (uri != null)
                                Log_.d(TAG, "URI:" + uri.toString(), context);
                            else
                                Log_.d(TAG, "uri null", context);

                            newPos = playOrder;
                            if (newPos >= this.playlistPos) {
                                break;
                            }
                        }
                        cur.moveToNext();
                    }
                }
                cur.close();
            }


        } catch (IllegalStateException | UnsupportedOperationException e) {
            e.printStackTrace();
        }
        // In random mode, or with an empty playlist, newPos is still -1, so -1 is stored and uri
        // stays "ERROR" when no row was read.
        preferenceManager.setInt("PlaylistPos", newPos, alarm.getAlarmId(), -1);
        preferenceManager.commit();
        playlistPos = newPos;

        return uri;


    }

    /**
     * Any exception while setting up the source, preparing or starting sends control to
     * findAlarmtone, which tries the next fallback and calls this method again.
     */
    private void startMediaplayer() {
        try {
            Log_.d(TAG, "FUNC startMediaplayer", context);
            Log_.d(TAG, "URI:" + uri.toString(), context);
            mp = new MediaPlayer();
            mp.setAudioStreamType(stream);
            // From API 19 document URIs need a persisted read grant and are opened through a file
            // descriptor.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(context, uri)) {
                context.getContentResolver().takePersistableUriPermission(uri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION);

                ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(uri, "r");
                mp.setDataSource(pfd.getFileDescriptor());
            } else {
                mp.setDataSource(context, uri);
            }

            mp.prepare();
            Log_.d(TAG, "12", context);
            // Only the first source in playlist mode with "NextSongAfterSong" plays once so the
            // completion listener can move on; fallback tones and other modes loop.
            if (playMode == Var.PLAY_MODE_PLAYLIST && versuch == 0 && playNextSongAfterSong)
                // Playlist drehen
                mp.setLooping(false);
            else
                mp.setLooping(true);
            Log_.d(TAG, "12", context);
            // Prepare can take a while; if a snooze came in meanwhile the player is not started.
            if (goesSleep)
                return;
            float vol = convertPercentToVolume(startVol);
            mp.setVolume(vol, vol);
            mp.start();
            Log_.d(TAG, "12", context);

        } catch (Exception e) {
            e.printStackTrace();
            findAlarmtone();
            return;
        }
        if (playMode == Var.PLAY_MODE_PLAYLIST && versuch == 0 && playNextSongAfterSong) {
            // Each finished song moves playlistPos on by one, looks up the next song and replays
            // it at the current faded level; a failure falls back to the alarm tones.
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer mp) {
                    // A second completion within one second is ignored so the playlist is not
                    // advanced twice.
                    if (System.currentTimeMillis() - completeTime < 1000)
                        return;
                    completeTime = System.currentTimeMillis();
                    if (mp != null) {
                        try {
                            if (goesSleep)
                                return;
                            playlistPos++;
                            Log_.d(TAG, "Song completed, play next song", context);
                            Uri playListUriMedia = MediaStore.Audio.Playlists.Members
                                    .getContentUri(MediaStore.VOLUME_EXTERNAL, getIntegerMusic("PlaylistId", -1));
                            uri = getSongFromPlaylistUri(playListUriMedia);
                            Log_.d(TAG, "uri:" + uri.toString(), context);
                            mp.reset();
                            mp.setAudioStreamType(stream);
                            mp.setDataSource(context, uri);
                            mp.setLooping(false);
                            mp.prepare();
                            float vol = convertPercentToVolume(currentVol);
                            mp.setVolume(vol, vol);
                            mp.start();
                        } catch (Throwable t) {
                            t.printStackTrace();
                            findAlarmtone();

                        }
                    }
                }
            });
        }

    }


    /**
     * Persists the snooze count for the next ring; the constructor reads it back from the same
     * key.
     */
    private void setBereitsGeschlummert(int neuGeschlummert) {
        Log_.d(TAG, "setBereitsGeschlummert(" + neuGeschlummert + ")", context);
        SharedPreferences prefs = context.getSharedPreferences(
                "com.cyrovik.schlummern", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("Alarm" + id + "Schlummer", neuGeschlummert);
        editor.commit();
    }

    /**
     * @return Datum bzw. Uhrzeit
     */

    private Map<String, String> datum() {
        // Returns time, weekday, day, ordinal day, month, year, date and alarm name entries for
        // speakMap; it runs again before each repeated round so the spoken time stays current.
        Log_.d(TAG, "FUNC datum", context);

        Map<String, String> map = new HashMap<>();
        beginInitDatum = true;
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(System.currentTimeMillis());
        map.putAll(getUhrzeit());
        map.put("weekday", LanguageHelper.getWeekday(context, c.get(Calendar.DAY_OF_WEEK)));
        int dayOfMonth = c.get(Calendar.DAY_OF_MONTH);
        map.put("day", String.valueOf(dayOfMonth));
        map.put("dayOrdinal", ordnungszahl(dayOfMonth));
        map.put("month", LanguageHelper.getMonth(context, c.get(Calendar.MONTH)));
        map.put("year", String.valueOf(c.get(Calendar.YEAR)));
        map.put("date", context.getString(R.string.speakDate));

        map.put("alarmname", alarmName);
        Log_.d(TAG, "TVI v:" + tviCount, context);
        // Counts calls to datum, for the log only.
        tviCount++;
        Log_.d(TAG, "TVI n:" + tviCount, context);


        initDatum = true;

        return map;
    }

    /**
     * Stores the snooze wake-up time in ms, the default of 180 s gives now + 180000, and the
     * snoozed alarm's id for ProgressService.
     */
    private void notification() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("snoozeWakeUpTime", System.currentTimeMillis() + schlummerZeit * 1000);
        editor.putInt("NotiPid", id);
        editor.commit();

        NotificationHelper.showSnoozeNotification(context, alarmName, id);
        NotificationHelper.showAlarmsAreActiveNotification(context);
        // startService can throw IllegalStateException when the app may not start services from
        // the background; the progress display is then left out.
        if (prefs.getBoolean("ShowProgressbarInNotification", true)) {
            try {
                context.startService(new Intent(context, ProgressService.class));
            } catch (IllegalStateException e) {
                Log_.e(e, context);
            }
        }


    }

    private int tviCount = 0;

    /**
     * Called on each fade tick; once currentVol passes endVol the timer cancels itself, so the
     * last applied level is at most endVol.
     */
    private void volFunc() {
        Log_.d(TAG, "FUNC volFunc", context);
        currentVol += stepsVol;
        if (currentVol > endVol) {
            volTimer.cancel();
            return;
        }
        if (!goesSleep && initMP)
            if (mp != null) {
                float vol = convertPercentToVolume(currentVol);
                mp.setVolume(vol, vol);
            }
    }

    /**
     * Do init stuff
     */
    private void init() {
        // Starts whichever steps have not begun and calls itself after each synchronous one, so
        // one call can run several steps; callbacks from TTS and providers call it again when
        // their part is done.
        Log_.d(TAG, "FUNC init", context);

        if (goesSleep) {
            Log_.d(TAG, "Init abgebrochen, da goesSleep", context);
            return;
        }

        // Only builds lists of finished and pending steps for the log.
        String initsDone = "";
        String initsOpen = "";
        if (this.initMP)
            initsDone += "MP, ";
        else
            initsOpen += "MP, ";

        if (initName)
            initsDone += "Name, ";
        else
            initsOpen += "Name, ";

        if (initDatum)
            initsDone += "Datum, ";
        else
            initsOpen += "Datum, ";

        if (initProvider)
            initsDone += "Provider, ";
        else
            initsOpen += "Provider, ";

        if (initTTS)
            initsDone += "TTS, ";
        else
            initsOpen += "TTS, ";


        if (allInit)
            initsDone += "Alles";


        String initsBegun = "", initsNotBegun = "";

        if (beginInitName && !initName) {
            initsBegun += "Name, ";
        } else if (!beginInitName) {
            initsNotBegun += "Name, ";
        }

        if (beginInitDatum && !initDatum)
            initsBegun += "Datum, ";
        else if (!beginInitDatum)
            initsNotBegun += "Datum, ";

        if (beginInitMP && !initMP)
            initsBegun += "MP, ";
        else if (!beginInitMP)
            initsNotBegun += "MP, ";

        if (beginInitTTS && !initTTS)
            initsBegun += "TTS, ";
        else if (!beginInitTTS)
            initsNotBegun += "TTS, ";

        if (beginInitProvider && !initProvider)
            initsBegun += "Provider, ";
        else if (!beginInitProvider)
            initsNotBegun += "Provider, ";

        Log_.d(TAG, "INIT: Bereits begonnen: " + initsBegun, context);
        Log_.d(TAG, "INIT: Noch nicht begonnen: " + initsNotBegun, context);

        Log_.d(TAG, "INIT: Bereits abgeschlossen: " + initsDone, context);
        Log_.d(TAG, "INIT: Noch nicht abgeschlossen: " + initsOpen, context);

        // Checked again because a snooze can arrive while the logging above runs on another
        // thread.
        if (goesSleep) {
            Log_.d(TAG, "Init abgebrochen, da goesSleep", context);
            return;
        }


        if (!beginInitName) { // name
            beginInitName = true;
            speakMap.putAll(getName());
            initName = true;
            init();

        }

        // The player waits for the configured delay; timeSinceStart() is at least 1, so a delay of
        // 0 starts it on the first call.
        if (!beginInitMP && waitBeforePlaying < timeSinceStart()) { // MP
            initMP();
            init();
        }

        if (!beginInitDatum) { // dattum;
            speakMap.putAll(datum());
            init();
        }


        // Providers load asynchronously; initProvider is set only in allProvidersFinished.
        if (!beginInitProvider) {
            beginInitProvider = true;
            initProvider();

        }

        if (vorlesen) {
            if (!beginInitTTS) { // TTS

                initTTS();
                init();

            }

        }

        // afterInit runs only when every step is done, and allInit makes sure it runs only once.
        if (this.initMP && initProvider && initDatum && initName && initTTS) {
            if (!allInit) {
                allInit = true;
                afterInit();
            }
        }

    }

    /**
     * Each provider loads live data and reports to dataLoadFinished; text collects a load note per
     * provider for the log.
     */
    private void initProvider() {
        ProviderData data = new ProviderData(context, alarm,
                Var.getSprache(context), bereitsGeschlummert, ansageArt);
        providers = ProviderManager.getAllProviders(this, data);

        for (DataProvider provider : providers) {
            provider.doLiveDataLoad();
            text += "LOAD " + provider.getDisplayName() + "\n";
        }


    }

    private void updateSpeakMap(DataProvider provider) {
        if (provider == null)
            return;
        // A provider with no talk text adds nothing, so its placeholder is later replaced by a
        // space in parseText.
        boolean readText = provider.getTalkText() != null && !provider.getTalkText().isEmpty();
        Log_.d(TAG, "PROVIDE RREAD TEXT " + provider.getTalkText() + ";", context);
        if (readText) {
            if (provider.getKey() != null)
                speakMap.put(provider.getKey(), provider.getTalkText());

            if (provider.getKeyPairs() != null)
                speakMap.putAll(provider.getKeyPairs());


        }

    }

    /**
     * Runs once; if any provider lacked data, ProviderService is started on a new thread before
     * the provider step is marked done.
     */
    private void allProvidersFinished() {
        if (allProvidersFinished)
            return;
        allProvidersFinished = true;
        boolean isAllAvailable = true;
        if (providers != null)
            for (DataProvider provider : providers) {
                if (!provider.wasDataAvailable()) {
                    isAllAvailable = false;
                    Log_.d(TAG, provider.getDisplayName() + " data is not avaible!", context);

                }
            }

        else
            Log_.d(TAG, "Providers null", context);
        if (!isAllAvailable && doDataLoad) {
            doDataLoad = false;
            new Thread() {
                public void run() {
                    ProviderService.startWorking(context, alarm.getAlarmId(), AlarmSoundHelper.this);
                }
            }.start();
        }
        initProvider = true;
        init();


    }

    private void afterInit() {
        Log_.d(TAG, "FUNC afterInit " + goesSleep, context);

        if (goesSleep)
            return;


        // Nudges the stream one step and back, leaving its level as it was; at the maximum it
        // lowers first, since raising first would do nothing and the following lower would leave
        // it one step down.
        int vol = audio.getStreamVolume(stream);

        if (maxStreamVol == vol) {
            audio.adjustStreamVolume(stream, AudioManager.ADJUST_LOWER, 0);
            audio.adjustStreamVolume(stream, AudioManager.ADJUST_RAISE, 0);
        } else {
            audio.adjustStreamVolume(stream, AudioManager.ADJUST_RAISE, 0);
            audio.adjustStreamVolume(stream, AudioManager.ADJUST_LOWER, 0);
        }
        Log_.d(TAG, "afterConvertTv", context);
        Log_.d(TAG, "waitBeforeSpeaking:" + waitBeforeSpeaking + ";timeSinceStart" + timeSinceStart(), context);
        // Speaks at once when the delay has passed, else waits the rest: with waitBeforeSpeaking
        // 10 and 4 s since start, the timer fires after 6000 ms.
        if (vorlesen && !(timeSinceStart() < waitBeforeSpeaking))
            speakTTS();
        else if (vorlesen) {
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    speakTTS();
                }
            }, (waitBeforeSpeaking - timeSinceStart()) * 1000
            );
        }
    }


    /**
     * When "raiseVolume" is off the music jumps to endVol; otherwise volTimer calls volFunc every
     * timeBetweenSteps ms. A running fade is never restarted.
     */
    private void startFading() {
        if (!goesSleep && !isFading) {
            if (volTimer != null) {
                volTimer.cancel();
                volTimer.purge();
            }
            if (!prefs.getBoolean("raiseVolume", true)) {
                float vol = convertPercentToVolume(endVol);
                if (mp != null)
                    mp.setVolume(vol, vol);
                currentVol = endVol;
            } else {
                volTimer = new Timer();
                volTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        volFunc();
                    }
                }, timeBetweenSteps, // Zeit bis erster aufruf in MS
                        timeBetweenSteps); // Zeit zwischen den weiteren
                // Aufrufen in MS
            }
            isFading = true;
        }
    }

    /**
     * Used before each repeated round so the music starts low again under the voice.
     */
    private void resetFading() {
        if (!isFading)
            return;
        isFading = false;
        if (volTimer != null)
            volTimer.cancel();
        float vol = convertPercentToVolume(startVol);
        if (mp != null)
            mp.setVolume(vol, vol);
        currentVol = startVol;
    }

    /**
     * Speaks the actually creaed Text
     */
    private void speakTTS() {
        Log_.d(TAG, "FUNC SpeakTTS", context);

        try {
            // Remaining snoozes for the text, so Wiederholen 3 with one snooze taken gives "2".
            int anz = schlummerAnz - bereitsGeschlummert;
            speakMap.put("wakeUpTimes", String.valueOf(anz));

            if (tts != null && !goesSleep) {
                final HashMap<String, String> map = new HashMap<>();
                // The utterance id lets onDone fire for each piece; stream and volume send the
                // speech to the alarm stream at the speech level.
                map.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "messageID");
                map.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(stream));
                float vol = convertPercentToVolume(speechVol);
                map.put(TextToSpeech.Engine.KEY_PARAM_VOLUME, String.valueOf(vol));
                // onDone steps through textToSpeakArr one piece per call: it speaks the next
                // piece, waits for a pause marker, or ends the round when the pieces run out.
                tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                    @Override
                    public void onDone(String utteranceId) {
                        try {
                            Log_.d(TAG, "OnDone " + textToSpeakIndex + " von " + textToSpeakArr.length + " soll " + anzSollSprechen + " von " + anzBereitsGesprochen, context);

                            textToSpeakIndex++;
                            if (textToSpeakIndex < textToSpeakArr.length && textToSpeakArr[textToSpeakIndex] != null && !textToSpeakArr[textToSpeakIndex].isEmpty()) {
                                String t = parseText(textToSpeakArr[textToSpeakIndex]);
                                // Check for Pause
                                if (t.contains("%pause")) {
                                    // For "%pause3%" the number sits between index pos + 6 and the
                                    // closing '%', so a 3000 ms timer calls onDone again and the
                                    // following piece is spoken; an unreadable number leaves the
                                    // marker to be spoken as text.
                                    int pos = t.indexOf("%pause");
                                    int pauseEnd = t.indexOf("%", pos + 1);
                                    if (pos >= 0 && pauseEnd >= 0) {
                                        String timeString = t.substring(pos + 6, pauseEnd);
                                        try {
                                            int pauseInt = Integer.valueOf(timeString);
                                            pauseTimer = new Timer();
                                            TimerTask tt = new TimerTask() {
                                                @Override
                                                public void run() {
                                                    onDone("");
                                                }
                                            };
                                            pauseTimer.schedule(tt, (pauseInt * 1000));
                                            return;
                                        } catch (NumberFormatException e) {
                                            e.printStackTrace();
                                        }

                                    }
                                }
                                // No Pause found
                                tts.speak(t, TextToSpeech.QUEUE_FLUSH, map);

                            } else {

                                // Done
                                anzBereitsGesprochen++;
                                textToSpeakIndex = 0;
                                if (anzSollSprechen == anzBereitsGesprochen) {
                                    // Fertig
                                    if (!goesSleep) {
                                        Log.d(TAG, "tts Done");
                                        ttsDone = true;
                                        if (!fadeBeforeVoice)
                                            startFading();

                                    }
                                    Log.d(TAG, zeitAbgelaufen + ", " + mindestWecken + ", " + vorlesen);
                                    // The ring time ran out while speech was required, so the
                                    // snooze skipped by timeoutTimer happens now.
                                    if (zeitAbgelaufen & mindestWecken && vorlesen) {
                                        // snooze
                                        Log_.d(TAG, "AlarmActivity snooze: Grund: Fertig mit sprechen und Zeit abgelaufen", context);
                                        snoozeIgnoreDlg();
                                    }
                                } else {
                                    // Nochmal
                                    int sleepTime = prefs.getInt("RepeatSpeakingDelay", Var.DEFAULT_REAPEAT_SPEAKING_DELAY);
                                    startFading();
                                    repeatSpeakingTimer = new Timer();
                                    repeatSpeakingTimer.schedule(
                                            new TimerTask() {
                                                public void run() {
                                                    if (!goesSleep) {
                                                        resetFading();
                                                        speakMap.putAll(datum());
                                                        prepareText();
                                                        tts.speak(parseText(textToSpeakArr[0]), TextToSpeech.QUEUE_FLUSH, map);
                                                    }
                                                }
                                            }, sleepTime * 1000);
                                }
                            }
                        } catch (Throwable e) {
                            Log_.e(e, context);

                        }
                    }

                    @Override
                    public void onError(String utteranceId) {
                        Log_.d(TAG, "TTS-ERROR" + utteranceId, context);
                        showToast(R.string.errTTS, Toast.LENGTH_SHORT);

                    }

                    @Override
                    public void onStart(String utteranceId) {
                        float vol = convertPercentToVolume(whileSpeechVol);
                        if (mp != null)
                            mp.setVolume(vol, vol);

                    }
                });
                Log_.d(TAG, "HashMap", context);

                Log_.d(TAG, "String länge:" + text.length() + " intmax" + Integer.MAX_VALUE, context);
                tts.setSpeechRate(speechRate);
                tts.setPitch(prefs.getInt("pitch", Var.DEFAULT_PITCH) / 100F);

                prepareText();
                // Leading pause markers are skipped instead of waited for.
                while (textToSpeakIndex < textToSpeakArr.length) {
                    //Ignore Text till next speakable text
                    if (textToSpeakArr[textToSpeakIndex].contains("%pause"))
                        textToSpeakIndex++;
                    else
                        break;
                }
                // With nothing speakable, an empty utterance lets onDone end the speech as usual.
                String t = textToSpeakIndex < textToSpeakArr.length ? parseText(textToSpeakArr[textToSpeakIndex]) : "";
                tts.speak(t, TextToSpeech.QUEUE_FLUSH, map);
                Log_.d(TAG, "setVol", context);

            }
        } catch (Throwable t) {
            Log_.e(t, context);
        }


    }

    /**
     * Splits the talk text at points and pause markers into pieces the TTS engine can speak.
     */
    private void prepareText() {
        // Example: "Hello. %pause3% World" gives "Hello.", " ", "%pause3%" and " World"; a point
        // stays with its sentence and each pause marker becomes its own piece.
        String talkText = getText();

        int maxTtsChars = 3000;
        // From API 18 the engine's own input limit replaces the fixed 3000 characters.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
            maxTtsChars = TextToSpeech.getMaxSpeechInputLength();
        List<String> strings = new ArrayList<>();
        int pos = 0;
        while (pos < talkText.length() && pos >= 0) {
            int posPoint = talkText.indexOf('.', pos);
            int posPause = talkText.indexOf("%pause", pos);
            String piece;
            if (posPoint < 0 && posPause < 0) {
                piece = talkText.substring(pos);
            } else if ((posPoint < posPause) && posPoint >= 0 || posPause < 0) {
                piece = talkText.substring(pos, posPoint + 1);
            } else {
                piece = talkText.substring(pos, posPause);
            }
            // A piece over the limit is cut to limit minus 50 characters and the search goes on
            // from the cut, so a long sentence is spoken in several parts.
            if (piece.length() > maxTtsChars) {
                piece = piece.substring(0, maxTtsChars - 50);
                strings.add(piece);
                pos += maxTtsChars - 50;
                continue;
            }
            // Empty pieces are dropped, as onDone treats an empty piece as the end of the round.
            if (!piece.isEmpty())
                strings.add(piece);

            if ((posPoint < posPause) && posPoint >= 0 || posPause < 0) {
                pos = posPoint + 1;
            } else if (posPause >= 0) {
                // The search starts past the marker's own leading '%' to find its closing '%'. A
                // marker that is never closed ends the text.
                pos = talkText.indexOf("%", posPause + 2);
                if (pos >= 0) {
                    String pauseMarker = talkText.substring(posPause, pos + 1);
                    strings.add(pauseMarker);
                } else {
                    break;
                }
                pos += 1;
            }
            if (posPoint < 0 && posPause < 0)
                break;
        }
        textToSpeakArr = strings.toArray(new String[strings.size()]);
    }

    private void showToast(int messageId, int length) {
        showToast(context.getString(messageId), length);
    }

    /**
     * Toasts are shown only while an activity is attached, on its UI thread.
     */
    public void showToast(final String toast, final int length) {

        Log_.d(TAG, "FUNC showToast", context);
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, toast, length).show();
                }
            });
        }


    }

    /**
     * The profile name is looked up only while the stored name is "UNKNOWN"; a found name is
     * saved, and no name gives an empty entry without saving.
     */
    private Map<String, String> getName() {
        Log_.d(TAG, "FUNC getName", context);
        String userName = prefs.getString("UserName", "UNKNOWN");
        if (userName.equals("UNKNOWN")) {

            userName = getUserName();
            if (userName != null && !userName.isEmpty()) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("UserName", userName);
                editor.commit();

            } else {
                userName = "";
            }

        }
        Map<String, String> map = new HashMap<>();
        map.put("name", userName);
        return map;
    }

    /**
     * Returns null without the contacts permission and an empty string when the profile has no
     * display name.
     */
    public String getUserName() {
        Log_.d(TAG, "FUNC getUserName", context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (context.checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED)) {

            return null;
        }

        String[] projection = new String[]{ContactsContract.Profile.DISPLAY_NAME};
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(ContactsContract.Profile.CONTENT_URI, projection, null, null, null);
        if (cursor == null)
            return "";
        cursor.moveToFirst();
        if (cursor.isAfterLast())
            return "";

        if (cursor.isNull(0))
            return "";
        Log_.d(TAG, "UserName:" + cursor.getString(0), context);
        String userName = cursor.getString(0);
        cursor.close();

        return userName;
    }

    /**
     * Each call moves to the next fallback, from the default alarm, any, notification and ringtone
     * tones to the bundled raw sound; after the fifth it returns, so at most five fallbacks are
     * tried.
     */
    private void findAlarmtone() {
        Log_.d(TAG, "FUNC findAlarmtone;Versuch:" + versuch, context);
        switch (versuch) {
            case 0:
                uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
                break;
            case 1:
                uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALL);
                break;
            case 2:
                uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
                break;
            case 4:
                uri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://com.cyrovik.wecker/" + R.raw.abc);
                break;
            default:
                return;

        }
        versuch++;
        startMediaplayer();
    }

    /**
     * Hour is 0 to 23 for "de" and the 12-hour field otherwise, with period giving the AM or PM
     * text.
     */
    private Map<String, String> getUhrzeit() {
        Map<String, String> map = new HashMap<>();
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(System.currentTimeMillis());


        String minute = String.valueOf(c.get(Calendar.MINUTE));
        String hour;
        if (Var.getSprache(context).equals("de"))
            hour = String.valueOf(c.get(Calendar.HOUR_OF_DAY));
        else
            hour = String.valueOf(c.get(Calendar.HOUR));
        String period;
        if (c.get(Calendar.AM_PM) == Calendar.AM)
            period = context.getResources()
                    .getString(R.string.am);
        else
            period = context.getResources()
                    .getString(R.string.pm);

        map.put("time", LanguageHelper.getTimeOfDayTalk(context, c));
        map.put("hour", hour);
        map.put("minute", minute);
        map.put("period", period);

        return map;
    }

    /**
     * On confirmation it snoozes without asking again.
     */
    private void showSnoozeDlg() {
        if (activity == null)
            return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(context)
                        .setMessage(R.string.confirmSnoozeMsg)
                        .setPositiveButton(R.string.yes,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        snoozeIgnoreDlg();
                                    }
                                }).setNegativeButton(R.string.no, null).create().show();
            }
        });

    }

    private void showTurnOffDlg() {
        if (activity == null)
            return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(context)
                        .setMessage(R.string.confirmTurnOffMsg)
                        .setPositiveButton(R.string.yes,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        turnOffIgnoreDlg();
                                    }
                                }).setNegativeButton(R.string.no, null).create().show();
            }
        });
    }


    /**
     * Show Dialog if neccessary, else snooze
     */
    public void snooze() {
        // The confirmation dialog is skipped when the snooze limit is reached, since
        // snoozeIgnoreDlg then turns the alarm off.
        if (prefs.getBoolean("confirmSnooze", false))
            if (bereitsGeschlummert != schlummerAnz) {
                showSnoozeDlg();
                return;

            }

        snoozeIgnoreDlg();
    }

    /**
     * Outside test mode, switches the alarm off in its stored settings when AlarmService says it
     * should no longer fire.
     */
    private void deactivateIfNeccessary() {
        if (!isInTestMode)
            if (AlarmService.shouldAlarmBeDeactivatedIgnorePuffer(id, context)) {
                Log_.d(TAG, "Alarm deaktiviert " + id + " wegen AlarmActivity necessary", context);
                SharedPreferences prefs = context.getSharedPreferences("com.cyrovik.alarms", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("Alarm" + id + "Aktiviert", false);
                editor.commit();
                Log.i(TAG, "Alarm " + id + " deaktiviert");
            }
    }


    /**
     * Show dialog if neccessary, else turn off
     */
    public void turnOff() {
        // The same "confirmSnooze" setting also gates the turn-off confirmation.
        if (prefs.getBoolean("confirmSnooze", false)) {

            showTurnOffDlg();

            return;
        }

        turnOffIgnoreDlg();
    }

    /**
     * Snooze without showing a dialog
     */
    public void snoozeIgnoreDlg() {
        // Runs only once per ring: goesSleep set by either path makes later calls return.
        deactivateIfNeccessary();
        if (goesSleep) {
            return;
        }
        goesSleep = true;
        // Below the limit the count goes up by one and AlarmSnoozeStarter is scheduled
        // schlummerZeit seconds ahead, so 300 gives now + 300000 ms.
        if (bereitsGeschlummert != schlummerAnz) {
            setBereitsGeschlummert(bereitsGeschlummert + 1);


            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            Intent intent = new Intent(context, AlarmSnoozeStarter.class);
            intent.putExtra("AlarmId", id);
            // From API 21 setAlarmClock gives an exact wake-up that the system shows as the next
            // alarm and that opens MainActivity; API 19 to 20 use setExact and older ones set.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                long time = System.currentTimeMillis();
                am.setAlarmClock(new AlarmManager.AlarmClockInfo(time + (schlummerZeit * 1000),
                        PendingIntent.getActivity(context, 4355,
                                new Intent(context, MainActivity.class),
                                PendingIntent.FLAG_UPDATE_CURRENT)), PendingIntent.getBroadcast(context, 354,
                        intent, PendingIntent.FLAG_UPDATE_CURRENT));
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                am.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()
                                + schlummerZeit * 1000,
                        PendingIntent.getBroadcast(context, 354, intent,
                                PendingIntent.FLAG_UPDATE_CURRENT));
            } else {
                am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()
                                + schlummerZeit * 1000,
                        PendingIntent.getBroadcast(context, 354, intent,
                                PendingIntent.FLAG_UPDATE_CURRENT));
            }

            notification();
            exit();
            return;
        }
        // At the limit the flag is cleared again so turnOffIgnoreDlg does not return early.
        goesSleep = false;
        Log_.d(TAG, "AlarmActivity turnOff: Grund: Zu oft geschlummert", context);
        turnOffIgnoreDlg();
    }

    /**
     * Turn off without showing a dialog
     */
    private void turnOffIgnoreDlg() {
        deactivateIfNeccessary();
        if (goesSleep) {
            return;
        }
        goesSleep = true;
        // Turning off resets the snooze count, so the next ring starts at round 0.
        setBereitsGeschlummert(0);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // AlarmRepeaterReceiver is scheduled 130000 ms (130 s) ahead; FLAG_CANCEL_CURRENT
            // replaces any earlier pending intent with code 99357.
            am.setExact(AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis() + 130000
                    ,
                    PendingIntent.getBroadcast(context, 99357, new Intent(context, AlarmRepeaterReceiver.class), PendingIntent.FLAG_CANCEL_CURRENT));
        } else {
            am.set(AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis() + 130000,
                    PendingIntent.getBroadcast(context, 99357, new Intent(context, AlarmRepeaterReceiver.class), PendingIntent.FLAG_CANCEL_CURRENT));
        }

        exit();
    }

    /**
     * Frees what the constructor and init steps acquired, restores the saved audio state and tells
     * AlarmBackgroundService to exit; each release step that may throw is wrapped so the rest
     * still runs.
     */
    private void exit() {
        Log_.d(TAG, "AlarmActivity hat "
                        + (int) ((System.currentTimeMillis() - startTime) / 1000)
                        + " Sekunden geweckt.",
                context);
        if (emergencyTimer != null)
            emergencyTimer.cancel();

        try {
            if (mp != null) {
                mp.stop();
                mp.release();
            }
        } catch (Throwable t) {

        }

        try {
            if (prox)
                exProx();
            if (alarm.vibrate)
                exVibrate();

            wakeLock.release();
            if (playMode == Var.PLAY_MODE_NETWORK_STREAM)
                wifiLock.release();

        } catch (Throwable t) {
            t.printStackTrace();
        }

        if (vorlesen && tts != null && this.initTTS) {
            try {
                tts.stop();
                tts.shutdown();
            } catch (Throwable t) {

            }
        }

        // Undoes solo mode and puts back the level, speakerphone and mode saved in the
        // constructor.
        audio.setStreamSolo(stream, false);
        audio.setStreamVolume(stream, volBefore, 0);
        audio.setSpeakerphoneOn(oldIsSpeakerOn);
        audio.setMode(oldAudioMode);
        timeoutTimer.cancel();
        if (activity != null)
            activity.stop();
        if ((ttsDone || !vorlesen) && !(currentVol + stepsVol > endVol)) {
            if (volTimer != null)
                volTimer.cancel();
        }
        Intent intent = new Intent(context, AlarmBackgroundService.class);
        intent.putExtra("action", "exit");
        context.startService(intent);

    }


    /**
     * Days start at 1 and the array at 0, so day 1 reads element 0.
     */
    public String ordnungszahl(int zahl) {
        return res.getStringArray(R.array.ordinalNumberTalk)[zahl-1];

    }


    /**
     * Whole seconds since the ring began, never below 1.
     */
    private int timeSinceStart() {
        int time = (int) ((System.currentTimeMillis() - startTime) / 1000);
        if (time > 0)
            return time;
        else
            return 1;
    }


    /**
     * @return Text für die Sprachausgabe
     */
    private String getText() {
        // Type 0 gives no text, the check type builds the default text, and the own type reads the
        // stored announcement, keeping the error text when it is empty; any "%defaultText%" is
        // then replaced by the default text.
        String text = "";

        switch (ansageArt) {
            case 0:
                break;
            case Var.ENUM_CHECK_ANSAGE:
                text = getDefaultText();
                break;
            case Var.ENUM_OWN_ANSAGE:
                text = context.getResources().getString(R.string.errIndv);
                int bereitsGeschlummertFilled = (expertMode) ? (bereitsGeschlummert) : (0);
                String announcement = preferenceManager.getString("Ansage", text, id,
                        bereitsGeschlummertFilled);

                if (!announcement.isEmpty()) {
                    text = announcement;
                }

        }
        text = text.replace("%defaultText%", getDefaultText());


        return text;
    }

    /**
     * Replaces each "%key%" with its speakMap value, then turns any placeholder left over into a
     * space while keeping "%pause...%" markers; "%x% b" with no entry for x becomes "  b".
     */
    private String parseText(String text) {
        for (String key : speakMap.keySet()) {
            if (key == null || speakMap.get(key) == null)
                continue;
            text = text.replace("%" + key + "%", speakMap.get(key));
        }
        text = text.replaceAll("%(?!pause).*?%", " ");
        Log_.d(TAG, "TEXT:" + this.text, context);

        return text;
    }

    private boolean isChristmas() {
        // now is taken when the ring starts.
        return now.get(Calendar.MONTH) == Calendar.DECEMBER && now.get(Calendar.DAY_OF_MONTH) >= 24
                && now.get(Calendar.DAY_OF_MONTH) <= 26;
    }

    private boolean isSilvester() {
        return now.get(Calendar.MONTH) == Calendar.DECEMBER && now.get(Calendar.DAY_OF_MONTH) == 31;
    }

    private boolean isNeujahr() {
        return now.get(Calendar.MONTH) == Calendar.JANUARY && now.get(Calendar.DAY_OF_MONTH) == 1;
    }


    /**
     * @return Returns default talk text.
     */
    private String getDefaultText() {
        // Builds the text from resources and writes it into the text field as well; the alarm name
        // is read only when it is not "Alarm" and the option is on.
        Resources res = context.getResources();


        text = res.getString(R.string.salutation);
        if (getBoolean("LeseDatum", true))
            text += res.getString(R.string.speakDate);
        text += res.getString(R.string.readTime);
        boolean leseAlarmname = getBoolean("LeseAlarmnamen", true);
        if (speakMap.get("alarmname") != null && !speakMap.get("alarmname").equals("Alarm")
                && leseAlarmname)
            text += " " + res.getString(R.string.readAlarmName);

        if (isChristmas())
            text += res.getString(R.string.happyHolidays);
        else if (isSilvester())
            text += res.getString(R.string.goodStart);
        else if (isNeujahr())
            text += res.getString(R.string.happyNewYear);


        // Adds one placeholder per provider; with the check announcement each provider's own
        // setting decides whether it is read.
        boolean readProvider;
        for (DataProvider provider : providers) {
            if (ansageArt == Var.ENUM_CHECK_ANSAGE) {
                int bereitsGeschlummertFilled = (expertMode) ? (bereitsGeschlummert) : (0);
                readProvider = ProviderManager
                        .isProviderReadingOnListEnabled(provider, context,
                                id, bereitsGeschlummertFilled);

            } else
                readProvider = true;
            if (readProvider)
                text += " %" + provider.getKey() + "% ";
        }
        // Picks the wording from the remaining snoozes: 0 gives the last-chance text and 1 its own
        // text.
        if (readWakeUpTimes) {

            int times = Integer.valueOf(speakMap.get("wakeUpTimes"));
            if (times == 0)
                text += res.getString(R.string.lastChanceWakeUp);
            else if (times == 1)
                text += res.getString(R.string.wakeUpOne);
            else
                text += res.getString(R.string.wakeUp);
        }
        return text;
    }


    /*
     * Holt einen bestimmten boolean-Wert.
     */
    private boolean getBoolean(String name, boolean defaultValue) {

        // Outside expert mode round 0's value is read for every snooze round.
        int bereitsGeschlummertFilled = (expertMode) ? (bereitsGeschlummert) : (0);
        return preferenceManager.getBoolean(name, defaultValue, id,
                bereitsGeschlummertFilled);

    }

    /**
     * Holt einen bestimmten String-Wert.
     */
    private String getString(String name, String defaultValue) {

        int bereitsGeschlummertFilled = (expertMode) ? (bereitsGeschlummert) : (0);
        return preferenceManager.getString(name, defaultValue, id,
                bereitsGeschlummertFilled);
    }

    /**
     * Holt einen bestimmten int-Wert.
     */
    private int getInteger(String name, int defaultValue) {
        int bereitsGeschlummertFilled = (expertMode) ? (bereitsGeschlummert) : (0);
        return preferenceManager.getInt(name, defaultValue, id,
                bereitsGeschlummertFilled);
    }

    private boolean getBooleanMusic(String name, boolean defaultValue) {
        // The music helpers pass -1 instead of 0 when music expert mode is off.
        int bereitsGeschlummertFilled = (expertModeMusic) ? (bereitsGeschlummert) : (-1);
        return preferenceManager.getBoolean(name, defaultValue, id,
                bereitsGeschlummertFilled);

    }

    private String getStringMusic(String name, String defaultValue) {

        int bereitsGeschlummertFilled = (expertModeMusic) ? (bereitsGeschlummert) : (-1);
        return preferenceManager.getString(name, defaultValue, id,
                bereitsGeschlummertFilled);
    }

    private int getIntegerMusic(String name, int defaultValue) {
        int bereitsGeschlummertFilled = (expertModeMusic) ? (bereitsGeschlummert) : (-1);
        return preferenceManager.getInt(name, defaultValue, id,
                bereitsGeschlummertFilled);
    }

    /**
     * Maps a linear fraction to a logarithmic player volume: 0 gives 0, 0.5 gives 1 - log 50 / log
     * 100, about 0.15, and 0.9 gives 0.5; 1 is returned directly since log 0 would be infinite.
     */
    private float convertPercentToVolume(float volPercent) {
        if (volPercent == 1F) {
            return 1F;
        }
        return (float) (1 - (Math.log(100 - (volPercent * 100)) / Math.log(100)));
    }

    @Override
    public void dataLoadFinished(DataProvider provider) {
        boolean allFinished = true;
        if (providers != null)
            for (DataProvider p : providers) {
                if (!p.isReady()) {
                    Log_.d(TAG, p.getDisplayName() + " isn't finsihed", context);
                    allFinished = false;
                }
            }
        if (provider != null) {
            if (activity != null)
                activity.dataLoadFinished(provider);
        }
        updateSpeakMap(provider);
        if (allFinished) {
            Log_.d(TAG, "all Providers are finished", context);
            allProvidersFinished();
        }
    }
}
