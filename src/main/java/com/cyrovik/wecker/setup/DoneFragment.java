/*
 * Final setup page: it shows setup_done and, when saved, turns off the showSetup flag in the
 * default preferences.
 */
package com.cyrovik.wecker.setup;

import android.app.Fragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyrovik.wecker.R;

public class DoneFragment extends Fragment implements SetupFragment {
    private static final String TAG = "DoneFragment";

    public DoneFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return LayoutInflater.from(getActivity()).inflate(R.layout.setup_done, container, false);
    }

    @Override
    public void save() {
        // InstallationsActivity's finish button writes the same flag, so either path ends the
        // setup.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("showSetup", false);
        edit.commit();
    }
}
