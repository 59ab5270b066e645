/*
 * Welcome page of the setup wizard; it only inflates setup_hello, and its save writes nothing.
 */
package com.cyrovik.wecker.setup;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyrovik.wecker.R;

public class HelloFragment extends Fragment implements SetupFragment {

    public HelloFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return LayoutInflater.from(getActivity()).inflate(R.layout.setup_hello, container, false);
    }


    @Override
    public void save() {

    }
}
