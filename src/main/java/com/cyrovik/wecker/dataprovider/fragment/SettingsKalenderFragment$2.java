package com.cyrovik.wecker.dataprovider.fragment;

import android.view.KeyEvent;
import android.view.View;

class SettingsKalenderFragment$2 implements View.OnKeyListener {

    SettingsKalenderFragment$2(SettingsKalenderFragment outerClass) {
        outerFragment = outerClass;
    }

    final SettingsKalenderFragment outerFragment;

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Saves on every key event, both down and up, so the stored state follows typing.
        // Returning false lets the field still handle the key.
        outerFragment.writeString("Bundesland", outerFragment.stateInput.getText().toString());
        return false;
    }
}
