/*
 * Click handler that reports value 3 to its SetAlarmActivity through onPickedValue, whichever view
 * was clicked.
 */
package com.cyrovik.wecker;

import android.view.View;

class CancelClickListener implements View.OnClickListener {
    final SetAlarmActivity activity;

    CancelClickListener(SetAlarmActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.onPickedValue(3);
    }
}
