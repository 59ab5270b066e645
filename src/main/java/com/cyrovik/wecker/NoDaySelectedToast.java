/*
 * Runnable that DaySelectionListener posts to the UI thread. It shows a short toast, using the
 * listener's activity as context, when no weekday was selected.
 */
package com.cyrovik.wecker;

import android.widget.Toast;

class NoDaySelectedToast implements Runnable {
    final DaySelectionListener listener;

    NoDaySelectedToast(DaySelectionListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        Toast.makeText(listener.activity, "Wählen Sie mindestens einen Tag aus", Toast.LENGTH_SHORT).show();
    }
}
