/*
 * Hosts PermissionsFragment inside the dialog_activity layout by adding it to the R.id.embeed
 * container on creation, with the app's chosen language applied to the context.
 */
package com.cyrovik.wecker.activity;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;

import com.cyrovik.wecker.ContextWrapper;
import com.cyrovik.wecker.MyApplication;
import com.cyrovik.wecker.R;
import com.cyrovik.wecker.Var;
import com.cyrovik.wecker.fragments.PermissionsFragment;

public class PermissionsActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Because saved state is discarded, no earlier fragment is restored, and each creation
        // adds exactly one new PermissionsFragment.
        super.onCreate(null);
        setContentView(R.layout.dialog_activity);
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(R.id.embeed, new PermissionsFragment());
        fragmentTransaction.commit();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ContextWrapper.wrap(newBase, Var.getLocaleFromString(MyApplication.language)));
    }
}
