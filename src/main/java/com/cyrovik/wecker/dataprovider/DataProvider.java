/*
 * Base for the app's data sources. Each subclass loads its data, signals completion through the
 * listener given at construction, and exposes a result text, an entry list and extras. Shared
 * helpers show an error as a toast plus a log line, and log under the provider key. update fetches
 * only when the subclass reports stale data, and openSettings starts the settings screen for this
 * provider.
 */
package com.cyrovik.wecker.dataprovider;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.cyrovik.wecker.AppLog;
import com.cyrovik.wecker.R;
import com.cyrovik.wecker.SettingsActivity;

import java.util.Map;

public abstract class DataProvider {

    protected ProviderData data;
    protected DataLoadFinishedListener listener;



    public abstract boolean isLoaded();

    public DataProvider(ProviderData data, DataLoadFinishedListener listener) {
        this.data = data;
        this.listener = listener;
    }

    public void showError(final String error, String logMessage) {
        final Activity act = data.getActivity();
        // The toast needs an activity to reach the UI thread; without one, only the log line is
        // written.
        if (act != null) {
            act.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(data.getContext(), error,
                            Toast.LENGTH_SHORT).show();
                }
            });
        }
        logMessage("FEHLER " + logMessage);
    }



    public abstract void fetch();

    public abstract boolean isConfigurable();

    /** Liefert den Ergebnistext des Providers
     *
     * @return 	String mit dem Ergebnis
     */
    public abstract  String getResult();

    /**
     *
     * @return Array mit allen einzelnen Einträgen
     */
    public abstract  String[] getEntries();

    public abstract void loadEvents();

    public abstract boolean isRefreshable();

    public abstract String getSubtitle();

    public abstract boolean isUpToDate();

    public abstract String getProviderKey();

    public abstract String getTitle();

    public abstract boolean isEnabled();

    public abstract boolean hasSubItems();

    public abstract boolean isLocal();

    public abstract Map<String,String> getExtras();
    public abstract Map<String,String> getWidgetData();

    public void reportError(String logMessage) {
        // The message is the title followed by the error string resource.
        this.showError(getTitle() + " " + data.getContext().getString(R.string.error), logMessage);
    }

    protected void logMessage(String msg) {
        AppLog.log(getProviderKey(), "Provider: " + msg, data.getContext());
    }

    public void update() {
        // Providers whose isUpToDate returns true only log here and never fetch.
        if(!isUpToDate())
            fetch();
        else
            Log.i(DataProvider.class.getSimpleName(), getTitle() + " is up to date");

    }

    protected void openSettings() {

        Intent settingsIntent = new Intent(data.getContext(), SettingsActivity.class);

        // The settings screen gets this provider's key under the extra "provider".
        settingsIntent.putExtra("provider", getProviderKey());
        data.getContext().startActivity(settingsIntent);

    }

    public void showErrorResource(int resID,String toLog)
    {
        showError(data.getContext().getString(resID),toLog);
    }

}
