/*
 * Setup page for Google sign-in. The view built by GoogleAPIHelper is added below the inflated
 * layout, and activity results are forwarded to that same helper.
 */
package com.cyrovik.wecker.setup;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.cyrovik.wecker.R;
import com.cyrovik.wecker.helper.GoogleAPIHelper;

public class GoogleFragment extends Fragment implements SetupFragment {

    private GoogleAPIHelper helper;

    public GoogleFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout rootView = (LinearLayout) inflater.inflate(R.layout.setup_google, container, false);
        // A new helper is made for each view, and onActivityResult passes results to the latest
        // one.
        helper = new GoogleAPIHelper(this);
        rootView.addView(helper.getGoogleView(rootView));
        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        helper.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Nothing is written when this page is left.
     */
    @Override
    public void save() {

    }
}
