/*
 * Runs the setup wizard as a list of SetupFragment pages. onCreate puts the hello page first and
 * the done page last, and adds location, permission and Google pages only for what is still
 * missing. The button saves the current page and shows the next one. On the last page, refreshBtns
 * swaps the listener for one that clears showSetup and opens MainActivity. The current page
 * survives recreation by its class name.
 */
package com.cyrovik.wecker.setup;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;

import com.cyrovik.wecker.R;
import com.cyrovik.wecker.Var;
import com.cyrovik.wecker.activity.MainActivity;
import com.cyrovik.wecker.dataprovider.ProviderManager;
import com.cyrovik.wecker.dataprovider.provider.WeatherProvider;
import com.cyrovik.wecker.fragments.PermissionsFragment;
import com.cyrovik.wecker.helper.GoogleAPIHelper;

import java.util.ArrayList;
import java.util.List;

public class InstallationsActivity extends Activity {

    /**
     * Pages in display order, rebuilt in each onCreate; currPos is an index into this list.
     */
    private List<SetupFragment> fragments;
    private int currPos = 0;
    private Button nextBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.installation_activity);

        fragments = new ArrayList<>();
        fragments.add(new HelloFragment());

        // The location page is added only when this provider has no stored position.
        WeatherProvider provider = (WeatherProvider) ProviderManager.getProviderByName(WeatherProvider.class.getCanonicalName(), this);
        if (!provider.hasPosition()) {
            fragments.add(new LocationFragment());
        }

        // Runtime permissions exist only from Android M, so older devices never get the
        // permissions page.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!allPermissionsGranted(this)) {
                fragments.add(new PermissionsFragment());
            }
        }

        if (!new GoogleAPIHelper(this).isLoggedIn()) {
            fragments.add(new GoogleFragment());
        }
        // The done page is always last, and next and refreshBtns rely on that.
        fragments.add(new DoneFragment());

        nextBtn = (Button) findViewById(R.id.button8);

        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                next();
            }
        });
        // After a rotation the wizard goes on at the page shown before, if that page is still needed.
        for (int i = 0; savedInstanceState != null && i < fragments.size(); i++) {
            // After recreation the pages are new instances, so they are matched by class name. If
            // the saved page is no longer in the list, currPos stays 0.
            if (fragments.get(i).getClass().getName().equals(savedInstanceState.getString("page")))
                currPos = i;
        }
        SetupFragment setupFragment = fragments.get(currPos);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.fragSetup, (Fragment) setupFragment);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        transaction.commit();
        // This sets the finish listener at once when the restored page is the last one.
        refreshBtns();
        // Only hello and done pages: nothing to set up, and nothing to ask on the next start
        if (fragments.size() <= 2) {
            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("showSetup", false).commit();
            finish();
            startActivity(new Intent(this, MainActivity.class));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the class name that onCreate looks for when it rebuilds the list.
        outState.putString("page", fragments.get(currPos).getClass().getName());
    }

    /**
     * Returns false at the first permission not granted. Below Android M it returns true, since
     * permissions are granted at install time.
     */
    public static boolean allPermissionsGranted(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String s : Var.WECKER_PERMISSIONS) {
                if (context.checkSelfPermission(s) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    public void next() {
        // The current page stores its input before it is replaced.
        fragments.get(currPos).save();
        // The button only calls next before the last page. LocationFragment, which also calls
        // next, is never last because the done page follows it, so newPos stays in range.
        int newPos = currPos + 1;
        SetupFragment setupFragment = fragments.get(newPos);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.fragSetup, (Fragment) setupFragment);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        transaction.commit();
        currPos = newPos;
        refreshBtns();
    }

    private void refreshBtns() {
        // Only the last page changes the button; on earlier pages the listener from onCreate keeps
        // calling next.
        if (currPos == fragments.size() - 1) {
            nextBtn.setText(R.string.finish);
            nextBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Writes showSetup false itself instead of calling DoneFragment.save, then
                    // opens MainActivity and closes the wizard.
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(InstallationsActivity.this);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("showSetup", false);
                    editor.commit();
                    startActivity(new Intent(InstallationsActivity.this, MainActivity.class));
                    finish();
                }
            });
        }
    }
}
