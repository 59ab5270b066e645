/*
 * Single-row grid pager for the alarm screen. Column 0 shows the greeting message, and the
 * following columns show the snooze and off action pages, as activity.showSnooze decides. Each
 * call builds a new fragment and sets its label and icon before returning it, so
 * ActionFragment.onCreateView can use them.
 */
package com.cyrovik.wecker;

import android.app.Fragment;
import android.app.FragmentManager;
import android.support.wearable.view.FragmentGridPagerAdapter;
import android.util.Log;

class WeckPagerAdapter extends FragmentGridPagerAdapter {
    final WeckActivity activity;

    WeckPagerAdapter(WeckActivity activity, FragmentManager manager) {
        super(manager);
        this.activity = activity;
    }

    @Override
    public Fragment getFragment(int row, int column) {
        Log.d("T", "GetFragment(" + row + "," + column + ")");
        Fragment fragment = null;
        switch (column) {
            case 0 : {
                GreetingFragment f = new GreetingFragment();
                f.setMessage(this.activity.message);
                fragment = f;
                break;
            }
            case 1 : {
                // With snooze shown, column 1 is snooze and column 2 is off. Without it, column 1
                // is off and there are only two columns.
                if (this.activity.showSnooze) {
                    fragment = this.createSnoozeFragment();
                } else {
                    fragment = this.createOffFragment();
                }
                break;
            }
            // This is the last case, so no break is needed. A column outside 0–2 returns null.
            case 2: {
                fragment = this.createOffFragment();
            }
        }
        return (fragment);
    }

    private Fragment createSnoozeFragment() {
        ActionFragment fragment = new SnoozeFragment(this);
        fragment.setLabel(this.activity.getString(R.string.schlummern));
        fragment.setIconResId(R.drawable.snooze);
        return (fragment);
    }

    private Fragment createOffFragment() {
        ActionFragment fragment = new OffFragment(this);
        fragment.setLabel(this.activity.getString(R.string.ausschalten));
        fragment.setIconResId(R.drawable.off);
        Log.d("T", "!");
        return (fragment);
    }

    @Override
    public int getColumnCount(int row) {
        // Must agree with getFragment: 3 gives columns 0, 1 and 2, and 2 gives columns 0 and 1.
        return this.activity.showSnooze ? 3 : 2;
    }

    @Override
    public int getRowCount() {
        return 1;
    }
}
