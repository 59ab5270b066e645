package com.cyrovik.wecker;

import android.os.AsyncTask;

import com.google.android.gms.wearable.u;
import com.google.android.gms.wearable.y;

import java.util.concurrent.TimeUnit;

class WearNodeCheckTask extends AsyncTask {
    final WearConnectionCallbacks owner;

    WearNodeCheckTask(WearConnectionCallbacks owner) {
        this.owner = owner;
    }

    @Override
    protected Object doInBackground(Object... params) {
        Integer result;
        // Waits at most three seconds for the result.
        u nodes = (u) y.d.a(owner.starter.apiClient).a(3L, TimeUnit.SECONDS);
        // If this check fails, the phone screen is started and the task returns null. If nodes
        // exist, the phone screen is not started here.
        if (!nodes.a().e()) {
            owner.starter.launchWeckActivity(owner.context, owner.intent);
            result = null;
        } else {
            // es sind keine Watches verbunden: Weckansicht auf dem Telefon starten
            if (nodes.b().size() <= 0) {
                owner.starter.launchWeckActivity(owner.context, owner.intent);
            }
            result = 0;
        }
        return result;
    }
}
