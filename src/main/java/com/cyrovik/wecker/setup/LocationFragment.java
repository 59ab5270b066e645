/*
 * Setup page that finds the user's position. The view from PositionFinder.find is added to the
 * layout, and the finder reports back through finish. finish stores longitude, latitude and place
 * texts in the weather provider and moves the wizard on, so save has nothing left to do.
 */
package com.cyrovik.wecker.setup;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.cyrovik.wecker.R;
import com.cyrovik.wecker.dataprovider.PositionFinder;
import com.cyrovik.wecker.dataprovider.ProviderManager;
import com.cyrovik.wecker.dataprovider.WeatherLocation;
import com.cyrovik.wecker.dataprovider.listener.WeatherFinish;
import com.cyrovik.wecker.dataprovider.provider.InternalDataProvider;
import com.cyrovik.wecker.dataprovider.provider.WeatherProvider;

public class LocationFragment extends Fragment implements WeatherFinish, SetupFragment {

    private PositionFinder finder;

    public LocationFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Activity activity = getActivity();
        LinearLayout rootView = (LinearLayout) LayoutInflater.from(activity).inflate(R.layout.setup_location, container, false);
        // A new finder is made with each view, and onRequestPermissionsResult uses it.
        finder = new PositionFinder(this, activity, activity, this);

        rootView.addView(finder.find());
        return rootView;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 856 is handled; other results are ignored.
        if (requestCode == 856) {
            // grantResults[i] belongs to permissions[i]. Only a granted fine-location permission
            // restarts the search with user interaction.
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                if (permission.equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        finder.findPositionWithUserInteraction();
                    }
                }
            }
        }
    }

    @Override
    public void finish(WeatherLocation location) {
        // The provider is cast to InternalDataProvider for its put methods. After storing the
        // values, the hosting activity is cast to InstallationsActivity, so this page must run
        // inside it.
        InternalDataProvider provider = (InternalDataProvider) ProviderManager.getProviderByName(WeatherProvider.class.getCanonicalName(), getActivity());
        provider.putFloat("PositionLon", location.getLongitude());
        provider.putFloat("PositionLat", location.getLatitude());
        provider.putString("WetterAreaName", location.getAreaName());
        provider.putString("WetterCountry", location.getCountry());
        provider.putString("WetterDisplayPositionText", location.getDisplayText());

        ((InstallationsActivity) getActivity()).next();
    }

    @Override
    public void save() {

    }
}
