package com.cyrovik.wecker;

import android.content.Intent;
import android.util.Log;

class OffFragment extends ActionFragment {
    final WeckPagerAdapter pagerAdapter;

    OffFragment(WeckPagerAdapter pagerAdapter) {
        this.pagerAdapter = pagerAdapter;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("T", "Activity result:" + requestCode);
        if (requestCode == 50) {
            this.pagerAdapter.activity.turnOff();
        }
    }
}
