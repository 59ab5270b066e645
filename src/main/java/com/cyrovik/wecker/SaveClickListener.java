/*
 * Click handler that calls save on its SetAlarmActivity, whichever view was clicked.
 */
package com.cyrovik.wecker;

import android.view.View;

class SaveClickListener implements View.OnClickListener {
    final SetAlarmActivity activity;

    SaveClickListener(SetAlarmActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.save();
    }
}
