/*
 * Shows the birthday settings screen: a social login button that asks for the user_friends and
 * user_birthday read permissions, and a view supplied by GoogleAPIHelper that is placed into the
 * layout. onCreateView builds both and must run before onActivityResult, which hands every result
 * on to the same helper instance. Leaving the view asks the backup service to copy app data again.
 */
package com.cyrovik.wecker.dataprovider.fragment;

import android.app.backup.BackupManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.facebook.login.widget.LoginButton;
import com.facebook.n;
import com.facebook.o;
import com.facebook.r;
import com.facebook.z;
import com.cyrovik.wecker.BaseFragment;
import com.cyrovik.wecker.R;
import com.cyrovik.wecker.dataprovider.GoogleAPIHelper;

/**
 * A simple fragment with the birthday settings.
 * Use the {@link #newInstance} factory method to
 * create an instance of this fragment.
 * 
 */
public class SettingsBirthdayFragment extends BaseFragment {
	/**
	 * Set anew in each onCreateView and handed to the login button together with a LoginCallback
	 * for this fragment.
	 */
	private n callbackManager;
	/**
	 * Replaced on every onCreateView, so onActivityResult forwards to the instance built with the
	 * latest view.
	 */
	private GoogleAPIHelper googleApiHelper;

	/**
	 * Use this factory method to create a new instance of this fragment
	 * with an empty argument bundle.
	 * 
	 * @return A new instance of this fragment.
	 */
	public static SettingsBirthdayFragment newInstance() {
		SettingsBirthdayFragment fragment = new SettingsBirthdayFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		z.a(getActivity().getApplicationContext());
		callbackManager = o.a();
		View v = inflater.inflate(R.layout.setting_layout_birthday, container, false);
		googleApiHelper = new GoogleAPIHelper(getActivity());
		Toolbar toolbar = (Toolbar)v.findViewById(R.id.toolbar);
		final ActionBarActivity activity = (ActionBarActivity)getActivity();
		if(toolbar != null) {
			activity.setSupportActionBar(toolbar);
		}
		LoginButton btn = (LoginButton)v.findViewById(R.id.login_button);
		btn.setReadPermissions("user_friends", "user_birthday");
		final LinearLayout layout = (LinearLayout)v.findViewById(R.id.linearLayout2);
		btn.a(callbackManager, new LoginCallback(this));
		// The helper builds its view with layout as the parent, and addView appends it after the
		// children already in linearLayout2.
		layout.addView(googleApiHelper.createView(layout));
		return v;
	}
	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroyView() {
		// Marks app data as changed so that the backup service schedules a new backup whenever
		// this view is torn down.
		BackupManager bm = new BackupManager(getActivity());
		bm.dataChanged();
		super.onDestroyView();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Runs after super and relies on onCreateView having created googleApiHelper; otherwise
		// this call would fail on a null helper.
		googleApiHelper.onActivityResult(requestCode, resultCode, data);
	}

	static class LoginCallback implements r<Object> {

		LoginCallback(SettingsBirthdayFragment outerFragment) {
			this.outerFragment = outerFragment;
		}

		final SettingsBirthdayFragment outerFragment;
	}
}
