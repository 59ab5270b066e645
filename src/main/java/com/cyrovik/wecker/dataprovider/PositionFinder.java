/*
 * Lets the user pick a place for weather data. Typed text or the device position is turned into
 * addresses by the platform Geocoder, listed as WeatherLocation entries, and the tapped entry is
 * passed to the WeatherFinish callback. find builds the view and stores the list that update
 * fills, so it must run before any lookup; findDlg shows that view in an AlertDialog. Geocoder
 * calls run on new threads and reach the UI through activity.runOnUiThread. The device position
 * comes from the last known network fix, or else from a single network update request shown with
 * its own progress dialog.
 */
package com.cyrovik.wecker.dataprovider;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrovik.wecker.Log_;
import com.cyrovik.wecker.R;
import com.cyrovik.wecker.dataprovider.listener.WeatherFinish;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PositionFinder {

    /**
     * When non-null, the fragment receives the permission request instead of the activity.
     */
    private Fragment fragment;
    private Activity activity;
    private Context context = null;
    private AlertDialog dialog;
    private ListView listView;
    private WeatherFinish finish;
    private static final String TAG = "PositionFinder";
    /**
     * Built in the same order as the adapter's strings, so a tapped list position indexes straight
     * into it; each lookup replaces it.
     */
    private List<WeatherLocation> mDataset;
    /**
     * Created on first show and reused by both lookForLocation overloads.
     */
    private ProgressDialog progressDialog;
    /**
     * Separate dialog for waiting on a position fix; closing it in any way removes the location
     * listener.
     */
    private ProgressDialog locationProgressDialog;
    private LocationManager locationManager;

    public PositionFinder(WeatherFinish finish, Context context, Activity activity, Fragment fragment) {
        this.finish = finish;
        this.context = context;
        this.activity = activity;
        this.fragment = fragment;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Runs on the lookup thread. Converts each Address to a WeatherLocation with float
     * coordinates, builds the display strings in the same order, then sets the adapter on the UI
     * thread. An empty address list still replaces the adapter and then shows the no-result
     * message.
     */
    private void update(final List<Address> addresses) {
        List<WeatherLocation> locations = new ArrayList<WeatherLocation>();
        for (Address address : addresses) {
            String land = address.getCountryName();
            double lat = address.getLatitude();
            double lon = address.getLongitude();
            String locality = address.getLocality();
            WeatherLocation location = new WeatherLocation(locality, land, (float) lat, (float) lon);
            locations.add(location);

            Log.d(TAG, "Verfügbare Standort:" + location.toString());
        }

        final List<String> adapteritems = new ArrayList<String>();

        for (WeatherLocation weatherLocation : locations) {
            adapteritems.add(weatherLocation.getDisplayText());
        }

        mDataset = locations;
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
                android.R.layout.simple_list_item_1, adapteritems);
        // Without an activity there is no route to the UI thread, so the list is not filled.
        if (activity != null)
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listView.setAdapter(adapter);
                    showProgressDialog(false);
                    if (adapteritems.isEmpty()) {
                        new AlertDialog.Builder(context).setMessage(R.string.noResult)
                                .setPositiveButton(R.string.ok, null).create().show();
                    }

                }
            });
    }

    /**
     * Both lookups wait for the network, so they run off the UI thread while the progress dialog
     * shows; update() puts the result on screen from there.
     */
    private void lookForLocation(final double lat, final double lon) {
        showProgressDialog(true);
        final Geocoder geocoder = new Geocoder(context);

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The reverse lookup asks for at most one address, so a device position yields
                    // at most one entry.
                    List<Address> addresses = geocoder.getFromLocation(lat, lon, 1);
                    update(addresses);
                } catch (IOException e) {
                    Log_.e(e, context);
                    e.printStackTrace();
                    // The IOException covers network and service failures, and the connectivity
                    // check picks which message the user sees.
                    if (hasInternetConnection()) showErrorDialog(); else showNoInternetDialog();
                }
                // Reached on success and on IOException alike.
                showProgressDialog(false);
            }
        }).start();
    }

    /**
     * Forward lookup of the typed text with up to five matches, so the list gets one to five
     * entries or the no-result message.
     */
    private void lookForLocation(final String location) {
        showProgressDialog(true);
        final Geocoder geocoder = new Geocoder(context);

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Each call starts its own thread, so two quick searches may finish in either
                    // order and the later one wins the list.
                    List<Address> addresses = geocoder.getFromLocationName(location, 5);
                    update(addresses);
                } catch (IOException e) {
                    Log_.e(e, context);
                    e.printStackTrace();
                    if (hasInternetConnection()) showErrorDialog(); else showNoInternetDialog();
                }
                showProgressDialog(false);
            }
        }).start();
    }

    /**
     * Shows find's view in a dialog with only a cancel button; storing it in dialog lets a list
     * tap close it.
     */
    public void findDlg() {


        dialog = new AlertDialog.Builder(context)
                .setNegativeButton(R.string.abbrechen, null).setTitle(R.string.position)
                .setView(find())
                .create();
        dialog.show();
    }

    /**
     * Inflates the picker layout and wires its controls. The editor action and the image button
     * search by the typed text, the ok button searches by device position, and a list tap reports
     * the chosen WeatherLocation. When the view is used without findDlg, dialog stays null and a
     * tap only reports the choice.
     */
    public View find() {

        final LayoutInflater inflater = LayoutInflater.from(context);
        final View layout = inflater.inflate(R.layout.pos_dlg, null, false);
        final Button ok = (Button) layout.findViewById(R.id.button10);
        final EditText editText = (EditText) layout.findViewById(R.id.editText7);
        final ImageButton imageButton = (ImageButton) layout.findViewById(R.id.imageButton6);

        listView = (ListView) layout.findViewById(R.id.listView);

        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                Log.d(TAG, "onEditorAction" + actionId + "," + event);
                // Every editor action starts a new search on a new thread; returning true marks
                // the action as consumed.
                lookForLocation(editText.getText().toString());
                return true;
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Ignores taps until a lookup has produced mDataset.
                if (position >= 0 && mDataset != null) {
                    if (dialog != null)
                        dialog.dismiss();
                    // The index matches because adapteritems and mDataset were built from the same
                    // list in the same order.
                    finish.finish(mDataset.get(position));
                }
            }
        });

        ok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                findPositionWithUserInteraction();
            }
        });

        imageButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                lookForLocation(editText.getText().toString());
            }
        });

        return layout;
    }

    /**
     * Builds an indeterminate, non-cancelable dialog on first show and only dismisses it when
     * hiding, so later searches reuse the same instance. Call with false only after a call with
     * true, because progressDialog is created only on show.
     */
    private void showProgressDialog(boolean show) {

        if (!show) {
            progressDialog.dismiss();
            return;
        }
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(context.getString(R.string.wait));
            progressDialog.setCancelable(false);
        }
        progressDialog.show();
    }

    /**
     * True only when an active network exists and reports itself connected. The lookups use it to
     * tell a geocoding failure from being offline.
     */
    private boolean hasInternetConnection() {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null &&
                activeNetwork.isConnected();
    }

    // Both dialogs are built on the UI thread, as the lookups that fail run on their own.
    private void showErrorDialog() {
        if (activity != null)
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new AlertDialog.Builder(context).setTitle(R.string.errorSearch)
                            .setMessage(R.string.errorSearchM).setPositiveButton(R.string.ok, null).create().show();
                }
            });
    }

    private void showNoInternetDialog() {
        if (activity != null)
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new AlertDialog.Builder(context).setTitle(R.string.error).setMessage(R.string.errorInternet)
                            .setPositiveButton(R.string.ok, null).create().show();
                }
            });
    }

    /**
     * On API level M and later without fine location permission, it requests the permission with
     * request code 856 through the fragment if given, else the activity, and returns. The caller
     * must call this again after the grant. With permission and an enabled network provider, it
     * geocodes the last known fix if one exists, otherwise it waits for one update. With no such
     * provider, it offers the location settings.
     */
    public void findPositionWithUserInteraction() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                if (fragment != null)
                    fragment.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 856);
                else
                    activity.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 856);
                return;
            }
        }

        if (isProviderEnabled()) {
            Log.i(TAG, "Location Provider enabled");
            Location location = getQuickLocation();
            Log.i(TAG, "Last Known location:" + location);
            if (location != null) {
                lookForLocation(location.getLatitude(), location.getLongitude());
            } else
                startLocationSearch();

        } else {
            Log.i(TAG, "Location Provider disabled");
            showNoProviderEnabledLocation();
        }
    }

    /**
     * Needs both the device feature and the enabled setting for the network provider. GPS is not
     * consulted, so a device whose only provider is GPS counts as disabled here.
     */
    private boolean isProviderEnabled() {
        boolean hasNetworkLocation = context.getPackageManager().
                hasSystemFeature(PackageManager.FEATURE_LOCATION_NETWORK);

        LocationManager locationManager =
                (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean networkProviderEnabled =
                locationManager
                        .isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        return hasNetworkLocation && networkProviderEnabled;
    }

    /**
     * Offers to open the system location settings; the search does not resume afterwards, so the
     * user has to press ok again.
     */
    private void showNoProviderEnabledLocation() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setPositiveButton(R.string.einstellungen,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(
                                Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        context.startActivity(intent);
                        dialog.dismiss();
                    }
                });
        builder.setNegativeButton(R.string.no,
                null);
        builder.setMessage(R.string.noProvider);
        builder.create().show();
    }

    /**
     * Receives the single network update. It removes itself before passing the fix on and ignores
     * status and provider changes.
     */
    private LocationListener locationListener = new LocationListener() {

        @Override
        public void onLocationChanged(Location location) {
            Log.d(TAG, "onLocationChanged:" + location.getLatitude() + "," + location
                    .getLongitude() + " Provider:" + location.getProvider());
            stopQuickLocationSearch();
            foundQuickLocation(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    /**
     * Asks for one network fix. The null looper delivers the callback on the calling thread's
     * looper, so this must be called from a thread that has one.
     */
    private void startLocationSearch() {
        if (locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {
            locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER,
                    locationListener, null);
        }

        // Built once. Its cancel, negative-button and dismiss handlers all remove the listener, so
        // closing the dialog in any way ends the search.
        if (locationProgressDialog == null) {
            locationProgressDialog = new ProgressDialog(context);
            locationProgressDialog.setCancelable(true);
            locationProgressDialog.setMessage(context.getString(R.string.waitLocation));
            locationProgressDialog.setIndeterminate(true);
            locationProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    stopQuickLocationSearch();
                }
            });
            locationProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                    context.getString(R.string.abbrechen),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            stopQuickLocationSearch();
                            dialog.dismiss();
                        }
                    });
            locationProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    stopQuickLocationSearch();
                }
            });

        }
        // Without an activity the waiting dialog is not shown, though the update request is
        // already registered.
        if (activity != null)
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    locationProgressDialog.show();
                }
            });

    }

    /**
     * Called from the found-fix path and from each way the waiting dialog closes, so it may run
     * several times per search. A SecurityException, which the platform raises without location
     * permission, is only logged.
     */
    private void stopQuickLocationSearch() {
        Log.i(TAG, "Stop location search");
        try {
            locationManager.removeUpdates(locationListener);
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes the waiting dialog on the UI thread, which also fires its dismiss listener, then
     * reverse-geocodes the fix on a new thread.
     */
    private void foundQuickLocation(final Location location) {
        if (location != null)
            Log.i(TAG, "found location:" + location.getLatitude() + "," + location.getLongitude() +
                    " Provider:" + location.getProvider());
        if (locationProgressDialog != null && activity != null) {
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    locationProgressDialog.dismiss();
                }
            });

        }

        lookForLocation(location.getLatitude(), location.getLongitude());

    }

    /**
     * Returns the cached network fix without waiting, or null when the provider is off or has
     * none. Its age is not checked.
     */
    private Location getQuickLocation() {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        if (!lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            return null;
        }

        return lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
    }

}
