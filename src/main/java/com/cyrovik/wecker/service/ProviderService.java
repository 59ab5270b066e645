/*
 * Refreshes every data provider in the background when started, holding a wake lock while it
 * works. onStartCommand lets only one run go at a time through a static flag, acquires the lock
 * and hands off to startWorking on a new thread. That thread then clears the flag, releases the
 * lock and stops the service. startWorking is public and static, so callers can run the same
 * refresh with their own listener without this service.
 */
package com.cyrovik.wecker.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.cyrovik.wecker.ContextWrapper;
import com.cyrovik.wecker.Log_;
import com.cyrovik.wecker.MyApplication;
import com.cyrovik.wecker.Var;
import com.cyrovik.wecker.dataprovider.ProviderManager;
import com.cyrovik.wecker.dataprovider.listener.DataLoadFinishedListener;
import com.cyrovik.wecker.dataprovider.provider.DataProvider;

public class ProviderService extends Service {

    private static final String TAG = "ProviderService";

    /**
     * Set on start and cleared by the worker thread when startWorking returns; static, so it spans
     * service instances in the process.
     */
    private static boolean isRunning = false;

    private PowerManager.WakeLock wl;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start that arrives while a run is in progress only logs and asks the service to stop.
        if(isRunning) {
            Log.w(TAG, "ProviderService is already running");
            stopSelf();
            return START_STICKY;
        }
        isRunning = true;

        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        // Acquired without a timeout; only the worker thread releases it, after startWorking
        // returns.
        wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "providerLoc");
        wl.acquire();

        // START_STICKY lets the system recreate the service with a null intent, which yields alarm
        // id -1 here.
        final int alarmId = intent != null ? intent.getIntExtra("AlarmId", -1) : -1;

        //Start thread to load data in the background
        new Thread() {
            public void run() {
                startWorking(ProviderService.this, alarmId, null);
                isRunning = false;

                // A failure to release is logged so that stopSelf still runs.
                try {
                    wl.release();
                } catch (Exception e) {
                    Log_.e(e, ProviderService.this);
                }
                //Stop service
                stopSelf();
            }
        }.start();
        return START_STICKY;
    }

    /**
     * Switches Wi-Fi on first when the "ActivateWifi" preference is true and Wi-Fi is off. It then
     * asks each provider that reports stale data to start loading, and only logs the providers
     * that are already up to date. Everything runs on the caller's thread.
     */
    public static void startWorking(Context context, int alarmId, DataLoadFinishedListener listener) {
        Log_.d(TAG, "ProviderService started", context);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        boolean activateWifi = sharedPref.getBoolean("ActivateWifi", false);
        if(activateWifi) {
            WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if(!wm.isWifiEnabled()) {
                wm.setWifiEnabled(true);
                Log_.d(TAG, "Wifi war deaktiviert und wird jetzt aktiviert", context);
            }
        }

        //Load data from each DataProvider
        DataProvider[] providers = ProviderManager.getAllProviders(context, listener);
        for(DataProvider provider : providers) {
            if(!provider.isDataUpToDate()) {
                provider.doPreDataLoad();
            } else {
                Log.i(TAG, provider.getDisplayName() + " is up to date");
            }
        }
        Log_.d(TAG, "ProviderService finished", context);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(ContextWrapper.wrap(base, Var.getLocaleFromString(MyApplication.language)));
    }

}
