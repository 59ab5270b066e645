/*
 * Downloads a weather forecast for the stored position, keeps the raw JSON together with the
 * position, speech language and download time in the provider's stored values, and parses it into
 * temperatures, descriptions, icon codes and a spoken sentence. doLiveDataLoad reuses the cached
 * JSON only while its position lies within 0.1 degrees of the current one, its language matches
 * the alarm's speech language and it is under 90 minutes old. Otherwise it downloads through
 * internetWetter before readWetter parses. doPreDataLoad only downloads. Results reach callers
 * through the listener, the getters and the placeholder map from getKeyPairs.
 */
package com.cyrovik.wecker.dataprovider.provider;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.PowerManager;
import android.util.Log;
import android.widget.Toast;

import com.cyrovik.wecker.Log_;
import com.cyrovik.wecker.R;
import com.cyrovik.wecker.Var;
import com.cyrovik.wecker.dataprovider.listener.DataLoadFinishedListener;
import com.cyrovik.wecker.helper.UnitHelper;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class WeatherProvider extends InternalDataProvider {

    private static final String TAG = "WeatherProvider";
	/**
	 * Filled only by a successful readWetter; they stay null or zero until then.
	 */
	private String descriptionNow, descriptionToday, weatherId, weatherIdToday;
	private int tempNow, minTemp, maxTemp;
	private boolean done = false;
	private String talkText = "";
	/**
	 * downloading is true only while doLiveDataLoad is fetching a fresh forecast.
	 */
	private boolean wasAvailable = false , downloading=false;
    /**
     * Maps placeholder keys to parsed values; readWetter fills it only when a real description was
     * parsed.
     */
    private Map<String, String> speakMap;
    private int talkKind;
    private Context context;

    public WeatherProvider(ProviderData providerData, DataLoadFinishedListener loadFinished) {
        super(providerData, loadFinished);
        talkKind = providerData.getTalkKind();
        speakMap=new HashMap<>();
        context=providerData.getContext();
    }

    @Override
    public boolean isDataUpToDate() {
        // A download already in progress also counts as up to date.
        return (weatherUpToDate() && weatherLocationUpToDate()) || downloading;
    }

    @Override
    public String getTalkText() {
        return talkText;
    }

    @Override
    public String getDisplayName() {
        return context.getString(R.string.wetter);
    }

    @Override
    public boolean wasDataAvailable() {
        return wasAvailable;
    }

    @Override
    public void doLiveDataLoad() {
        Log_.d(TAG,"FUNC wetter",context);
        try {
            Log_.d(TAG, "WETTER", context);
            // Both the position and the age and language checks must pass for the cached JSON to
            // be reused.
            if (weatherLocationUpToDate() && weatherUpToDate()) {
                readWetter();
            } else {
                downloading=true;
                internetWetter();
                readWetter();
                downloading=false;
            }
        } catch (Throwable t) {
            Log_.e(t,context);
        }
        // The listener is called here even when loading failed; on success readWetter also posts a
        // call on the UI thread, so the listener can be notified twice.
        done=true;
        loadFinished.dataLoadFinished(this);
    }

    @Override
    public void doPreDataLoad() {
        internetWetter();
    }

    private void internetWetter() {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // The partial wake lock keeps the CPU running during the download, and each exit path
        // releases it.
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "alarm:weatherLoc");
        wl.acquire();
        try {
            Log_.d(TAG,"FUNC internetWetter",context);
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni = cm.getActiveNetworkInfo();
            // Without a connection the method returns and leaves the previously cached forecast
            // untouched.
            if (ni == null || !ni.isConnected()) {
                Log_.d(TAG,"Keine Netwerkverbindung",context);
                wl.release();
                return;
            }
            // ERROR_KOORDINATEN_VALUE marks a position that has not been determined yet
            double lon = getFloat("PositionLon", Var.ERROR_KOORDINATEN_VALUE);
            double lat = getFloat("PositionLat", Var.ERROR_KOORDINATEN_VALUE);
            if (lon == Var.ERROR_KOORDINATEN_VALUE || lat == Var.ERROR_KOORDINATEN_VALUE) {
                wl.release();
                return;
            }

            // The base URL can be overridden by a system property; the request asks for SI units
            // and the alarm's speech language, e.g. lat 52.5 and lon 13.4 append
            // "52.5,13.4?units=si&lang=" plus that language code.
            String url = System.getProperty("wecker.forecastUrl", "https://api.darksky.net/forecast/YOUR_DARKSKY_API_KEY/") + lat + "," + lon + "?units=si&lang=" + Var.getIsoTTS(context,talkKind);
            Log_.d(TAG, "URL:" + url, context);
            String json = "";
            URL forecastUrl = new URL(url);
            URLConnection connection = forecastUrl.openConnection();
            // Each of connecting and reading gives up after 4 seconds and ends in the catch below.
            connection.setConnectTimeout(4000);
            connection.setReadTimeout(4000);
            InputStream in = new BufferedInputStream(connection.getInputStream());
            // Closed in finally, so a read that fails releases the stream and connection too.
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "utf8"), 8192);
                int c;
                while ((c = reader.read()) != -1) {
                    // The body is built one character at a time from the buffered reader.
                    json += (char) c;
                }
            } finally {
                in.close();
            }
            // Position, language, body and time are stored only after the whole body was read, so
            // a failed download leaves the previous cache and its timestamp in place.
            putFloat("Lon", (float) lon);
            putFloat("Lat", (float) lat);
            putString("WetterSprache", Var.getIsoTTS(context,talkKind));
            putString("weatherFile", json);
            // weatherUpToDate measures its 90-minute window from this timestamp.
            putLong("Zeit", System.currentTimeMillis());
            Log_.d(TAG, "donloaded " + json, context);
        } catch (final Exception e) {
            Log.e(TAG, "FEHLER BEIM DOWNLOAD:");
            Log_.e(e,context);
            // An error toast is shown only when an activity is attached; one specific message
            // selects errorUnknown, and any other failure selects errorInternet.
            if(providerData.getActivity()!=null) {
                providerData.getActivity().runOnUiThread(new Runnable() {
                    public void run() {

                        int resId = R.string.errorInternet;
                        if (e.getMessage() != null && e.getMessage().equals("Zu lange gelesen!"))
                            resId = R.string.errorUnknown;
                        Toast.makeText(context, context.getString(resId), Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
        wl.release();
    }

    public int getTemperatureNow() {
        return tempNow;
    }

    public int getMinimumTemperature() {
        return minTemp;
    }

    public int getMaximumTemperature() {
        return maxTemp;
    }

    public String getDescriptionNow() {
        return descriptionNow;
    }

    public String getDescriptionToday() {
        return descriptionToday;
    }

    public String getWeatherCodeNow() {
        return weatherId;
    }

    public String getWeatherCodeToday() {
        return weatherIdToday;
    }

    private void readWetter() {
        Log.d(TAG, "READWetter");
        try {
            // With nothing stored the JSON parse below throws, and the catch keeps all previous
            // values.
            String json = getString("weatherFile",null);

            Log_.d(TAG, "readWetter" + json, context);

            JSONObject jObject = new JSONObject(json);


            JSONObject currently = jObject.getJSONObject("currently");
            // The first entry of the daily data array supplies today's minimum, maximum, summary
            // and icon.
            JSONObject daily = jObject.getJSONObject("daily").getJSONArray("data").getJSONObject(0);

            // The int cast truncates toward zero before any unit conversion, e.g. 21.7 becomes 21
            // and -3.6 becomes -3.
            tempNow = (int) currently.getDouble("temperature");
            descriptionNow = currently.getString("summary");
            weatherId = currently.getString("icon");

            minTemp = (int) daily.getDouble("temperatureMin");
            maxTemp = (int) daily.getDouble("temperatureMax");
            descriptionToday = daily.getString("summary");
            weatherIdToday = daily.getString("icon");
            // Values arrive in Celsius because the request uses SI units, and they are converted
            // to the stored unit, defaulting to "c".
            String unit = getString("weatherUnit","c");
            tempNow = UnitHelper.convertTemperatureUnit(unit, tempNow);
            minTemp = UnitHelper.convertTemperatureUnit(unit, minTemp);
            maxTemp = UnitHelper.convertTemperatureUnit(unit, maxTemp);
            String unitTalking = UnitHelper.getUnitTalking(context, unit);
            // The format arguments are current description, current temperature, today's
            // description, minimum, maximum and the spoken unit name.
            String talk = context.getString(R.string.weatherTalkText, descriptionNow, tempNow, descriptionToday, minTemp, maxTemp, unitTalking);
            // With this sentinel description the spoken text, the map and wasAvailable keep their
            // earlier values.
            if (!descriptionNow.equals("Keine Beschreibung!")) {
                talkText = talk;
                speakMap.put("weatherDescrNow",descriptionNow);
                speakMap.put("weatherTempNow",String.valueOf(tempNow));
                speakMap.put("weatherTempMin",String.valueOf(minTemp));
                speakMap.put("weatherTempMax",String.valueOf(maxTemp));
                speakMap.put("weatherDescrToday",descriptionToday);
                wasAvailable=true;
            }

            // Notifies the listener on the UI thread after parsing, regardless of whether the
            // sentinel check passed.
            providerData.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    Log_.d(TAG, "Wettercode:" + weatherId, context);
                    done = true;
                    loadFinished.dataLoadFinished(WeatherProvider.this);
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
            Log_.e(e,context);
        }
    }

    public String getLocation() {

        // Falls back to the localized unknown-position text when no display text is stored.
        return getString("WetterDisplayPositionText", context.getString(R.string.posUnb));
    }

    public boolean hasPosition() {
        // Lon is written only by a completed download, so this turns true after the first
        // successful fetch.
        return getFloat("Lon", Float.MAX_VALUE) != Float.MAX_VALUE;
    }

    private boolean weatherLocationUpToDate() {
        double lon = getFloat("PositionLon", Var.ERROR_KOORDINATEN_VALUE);
        double lat = getFloat("PositionLat", Var.ERROR_KOORDINATEN_VALUE);
        double lastGPSLon = getFloat("Lon", Var.ERROR_KOORDINATEN_VALUE);
        double lastGPSLat = getFloat("Lat", Var.ERROR_KOORDINATEN_VALUE);
        // No stored download position means no cached forecast to reuse.
        if (lastGPSLon == Var.ERROR_KOORDINATEN_VALUE || lastGPSLat == Var.ERROR_KOORDINATEN_VALUE) return false;
        // Each coordinate may differ by up to 0.1 degrees, e.g. current lon 13.40 accepts a cached
        // 13.45 but rejects 13.55.
        if (lastGPSLon < lon - 0.1 || lastGPSLon > lon + 0.1 || lastGPSLat < lat - 0.1 || lastGPSLat > lat + 0.1) {
            Log_.d(TAG, "Standort nicht aktuell;" + lastGPSLon + ";" + lon + ";" + lastGPSLat + ";" + lat, context);

            return false;
        }
        return true;
    }

    private boolean weatherUpToDate() {
        Log_.d(TAG, "FUNC weatherUpToDate()",context);
        long zeit = getLong("Zeit", Var.DEFAULT_TIME);
        String weatherLang = getString("WetterSprache", "ERROR");
        String alarmLang = Var.getIsoTTS(context,talkKind);
        Log_.d(TAG, "Wetter lang:" + weatherLang + " AlarmActivity lang:" + alarmLang,context);
        // A changed speech language makes the cached descriptions unusable, whatever their age.
        if (!weatherLang.equals(alarmLang)){
            return false;
        }
        // 90 * 60 * 1000 is 5,400,000 ms, so a forecast older than 90 minutes is stale.
        if (zeit < System.currentTimeMillis() - 90 * 60 * 1000) {
            Log_.d(TAG, "Wetterzeit nicht aktuell;" + zeit + ";" + System.currentTimeMillis(),context);

            return false;
        }
        Log_.d(TAG, "Wetterdaten aktuell!",context);
        return true;
    }

    @Override
    public boolean isReady() {
        return done;
    }

    @Override
    public Map<String, String> getKeyPairs() {
        // Returns the live map rather than a copy, so later parses show up in it.
        return speakMap;
    }

    @Override
    public Map<String, String> getKeyDescriptions() {
        // Builds a fresh map on each call with a localized description per placeholder key that
        // readWetter fills.
        Map<String,String> descriptions=new HashMap<>();
        descriptions.put("weatherDescrNow",context.getString(R.string.weatherDescrNow ));
        descriptions.put("weatherDescrToday",context.getString(R.string.weatherDescrToday ));
        descriptions.put("weatherTempNow",context.getString(R.string.weatherTempNow ));
        descriptions.put("weatherTempMin",context.getString(R.string.weatherTempMin ));
        descriptions.put("weatherTempMax",context.getString(R.string.weatherTempMax ));
        return descriptions;
    }

    public String getUnit() {
        // Same stored unit and "c" default that readWetter uses to convert temperatures.
        return getString("weatherUnit","c");
    }

    @Override
    public String getKey() {
        // Stable key for this provider, distinct from its localized display name.
        return "weatherFull";
    }

    @Override
    public boolean isDefaultActivated() {
        return true;
    }

    @Override
    public boolean canRead() {
        return true;
    }

    @Override
    public String getCopyright() {
        return null;
    }

    @Override
    public boolean showCopyrightIfShowingIsDisabled() {
        return true;
    }

    @Override
    public boolean canShow() {
        return true;
    }
}
