/*
 * Hosts SettingOverFragment for the provider named by the intent extra "name", on screens other
 * than extra large. On first creation it looks the provider up through ProviderManager and casts
 * it to InternalDataProvider. It then adds the fragment with the intent extras as its arguments.
 */
package com.cyrovik.wecker.dataprovider.fragment;

import android.content.res.Configuration;
import android.os.Bundle;

import com.cyrovik.wecker.BaseActivity;
import com.cyrovik.wecker.dataprovider.InternalDataProvider;
import com.cyrovik.wecker.dataprovider.ProviderManager;

public class SettingsProviderActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Compares the size bits of screenLayout with SCREENLAYOUT_SIZE_XLARGE. When they are
		// equal, the activity ends at once.
		if((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
			finish();
			return;
		}
		// Skipped on recreation, when the fragment manager restores the fragment that was already
		// added.
		if(savedInstanceState == null) {
			InternalDataProvider prov = (InternalDataProvider) ProviderManager.getProvider(getIntent().getStringExtra("name"), this, this);

			SettingOverFragment fragment = SettingOverFragment.newInstance();
			fragment.setProvider(prov);
			fragment.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
		}
	}
}
