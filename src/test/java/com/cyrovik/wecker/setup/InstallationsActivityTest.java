/*
 * Runs the first-run wizard and the permissions screen under Robolectric, building each activity
 * from the intent the previous one started: MainActivity opens InstallationsActivity or
 * PermissionsActivity, and the wizard returns to MainActivity. The Places shadow takes the
 * platform Geocoder's place in the test that searches a position, returning one fixed address and
 * failing if asked on the main thread. Wizard pages are told apart by the fragment type in
 * R.id.fragSetup, and permission rows by the drawable resource their icon was created from.
 */
package com.cyrovik.wecker.setup;

import static com.cyrovik.wecker.TestHelper.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.cyrovik.wecker.R;
import com.cyrovik.wecker.activity.MainActivity;
import com.cyrovik.wecker.activity.PermissionsActivity;
import com.cyrovik.wecker.fragments.PermissionsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The first-run wizard and the permissions screen, as MainActivity starts them.
 */
@RunWith(RobolectricTestRunner.class)
public class InstallationsActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** The host's geocoder: one place for any name, asked off the main thread as a network lookup must be. */
    @Implements(Geocoder.class)
    public static class Places {
        @Implementation
        protected List<Address> getFromLocationName(String name, int maxResults) {
            assertNotSame(android.os.Looper.getMainLooper().getThread(), Thread.currentThread());
            // Every name yields the same address, latitude 52.52 and longitude 13.4, with the name
            // as its locality; the wizard test then finds that latitude in the preferences.
            Address place = new Address(Locale.GERMANY);
            place.setLocality(name);
            place.setCountryName("Germany");
            place.setLatitude(52.52);
            place.setLongitude(13.4);
            return Collections.singletonList(place);
        }
    }

    private static Intent startedBy(Activity activity, Class<?> expected) {
        // Takes the next started activity off the shadow's list and fails unless it targets the
        // expected class.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(expected.getName(), started.getComponent().getClassName());
        return started;
    }

    private static int icon(View row) {
        // The resource id the row's icon drawable was created from, compared with the check and
        // cross drawables.
        return shadowOf(((ImageView) row.findViewById(R.id.imageView2)).getDrawable()).getCreatedFromResId();
    }

    @Test
    @Config(shadows = Places.class)
    public void firstStartWalksTheWizardOnce() throws Exception {
        // A first start of MainActivity opens the wizard, which is built from that very intent.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        InstallationsActivity wizard = Robolectric.buildActivity(InstallationsActivity.class, startedBy(main, InstallationsActivity.class)).setup().get();
        idle();
        Button next = wizard.findViewById(R.id.button8);
        assertTrue(wizard.getFragmentManager().findFragmentById(R.id.fragSetup) instanceof HelloFragment);
        next.performClick();
        idle();

        // the position for the weather, searched by name; choosing it moves on
        ((EditText) wizard.findViewById(R.id.editText7)).setText("Berlin");
        wizard.findViewById(R.id.imageButton6).performClick();
        ListView places = wizard.findViewById(R.id.listView);
        // The search runs off the main thread, so the adapter arrives later: polled up to 100
        // times, 20 ms apart (about 2 s), with idle() in between so the result can reach the list.
        for (int i = 0; i < 100 && places.getAdapter() == null; i++) {
            Thread.sleep(20);
            idle();
        }
        // Picking the first and only place stores its latitude as a float, checked to within
        // 0.001.
        shadowOf(places).performItemClick(0);
        idle();
        assertEquals(52.52f, PreferenceManager.getDefaultSharedPreferences(app).getFloat("PROVIDERweatherFull_PositionLat", 0), 0.001f);

        Fragment permissions = wizard.getFragmentManager().findFragmentById(R.id.fragSetup);
        assertTrue(permissions instanceof PermissionsFragment);
        // After permissions come the Google page and the done page, whose button reads finish.
        next.performClick();
        idle();
        assertTrue(wizard.getFragmentManager().findFragmentById(R.id.fragSetup) instanceof GoogleFragment);
        next.performClick();
        idle();
        assertTrue(wizard.getFragmentManager().findFragmentById(R.id.fragSetup) instanceof DoneFragment);
        assertEquals(app.getString(R.string.finish), next.getText().toString());
        next.performClick();
        startedBy(wizard, MainActivity.class);
        assertTrue(wizard.isFinishing());

        // A second MainActivity must not start the wizard again; starting nothing, or any other
        // activity, passes.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent started = shadowOf(again).getNextStartedActivity();
        assertFalse(started != null && started.getComponent().getClassName().equals(InstallationsActivity.class.getName()));
    }

    @Test
    public void wizardWithNothingToSetUpEndsAndDoesNotComeBack() {
        // With every permission granted and a longitude and an account name stored, the wizard
        // finishes during setup, starts MainActivity and stores showSetup false.
        shadowOf(app).grantPermissions(com.cyrovik.wecker.Var.WECKER_PERMISSIONS);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putFloat("PROVIDERweatherFull_Lon", 13.4f)
                .putString("googleAccountName", "max@example.com").commit();
        InstallationsActivity wizard = Robolectric.buildActivity(InstallationsActivity.class).setup().get();
        assertTrue(wizard.isFinishing());
        startedBy(wizard, MainActivity.class);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("showSetup", true));
    }

    @Test
    public void permissionsScreenAsksForAPermissionAndShowsItGranted() {
        // showSetup false keeps MainActivity from opening the wizard; it opens PermissionsActivity
        // instead.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("showSetup", false).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        PermissionsActivity screen = Robolectric.buildActivity(PermissionsActivity.class, startedBy(main, PermissionsActivity.class)).setup().get();
        idle();
        PermissionsFragment fragment = (PermissionsFragment) screen.getFragmentManager().findFragmentById(R.id.embeed);
        RecyclerView rows = (RecyclerView) fragment.getView();
        // Five rows; row 1 starts with the cross icon.
        assertEquals(5, rows.getChildCount());
        assertEquals(R.drawable.ic_clear_black_24dp, icon(rows.getChildAt(1)));

        rows.getChildAt(1).performClick();
        // The click's request carries requestCode 666, the code later passed to
        // onRequestPermissionsResult.
        assertEquals(666, shadowOf(screen).getNextStartedActivityForResult().requestCode);
        // The permission is granted in the shadow before the result is delivered, so the fragment
        // sees it granted when it redraws, while row 0 keeps its cross.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        fragment.onRequestPermissionsResult(666, new String[]{Manifest.permission.READ_CONTACTS}, new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        assertEquals(R.drawable.ic_check_black_24dp, icon(rows.getChildAt(1)));
        assertEquals(R.drawable.ic_clear_black_24dp, icon(rows.getChildAt(0)));

        // a granted one can only be changed in the system settings
        rows.getChildAt(1).performClick();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());
    }
}
