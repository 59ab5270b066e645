package com.cyrovik.wecker;

import android.content.Intent;
import android.util.Log;

public class OffFragment extends ActionFragment {
    final WeckPagerAdapter pagerAdapter;

    // The framework restores the fragment through this constructor, so the result below goes to
    // the activity the fragment is attached to.
    public OffFragment() {
        this(null);
    }

    OffFragment(WeckPagerAdapter pagerAdapter) {
        this.pagerAdapter = pagerAdapter;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("T", "Activity result:" + requestCode);
        if (requestCode == 50) {
            ((WeckActivity) getActivity()).turnOff();
        }
    }
}
