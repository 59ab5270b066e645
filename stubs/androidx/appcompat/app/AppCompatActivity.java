// Stand-in for androidx.appcompat's AppCompatActivity: the members this app calls, over the framework Activity.
package androidx.appcompat.app;

import android.app.Activity;

import androidx.fragment.app.FragmentManager;

public class AppCompatActivity extends Activity {

    /** The activity's framework fragment manager, seen through the androidx-named wrapper. */
    @SuppressWarnings("deprecation")
    public FragmentManager getSupportFragmentManager() {
        return new FragmentManager(getFragmentManager());
    }
}
