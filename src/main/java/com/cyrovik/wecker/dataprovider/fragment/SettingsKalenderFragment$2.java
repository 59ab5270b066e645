package com.cyrovik.wecker.dataprovider.fragment;

import android.text.Editable;
import android.text.TextWatcher;

class SettingsKalenderFragment$2 implements TextWatcher {

    SettingsKalenderFragment$2(SettingsKalenderFragment outerClass) {
        outerFragment = outerClass;
    }

    final SettingsKalenderFragment outerFragment;

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Saves on every change, typed on any keyboard or picked from the list, so the stored
        // state follows the field.
        outerFragment.writeString("Bundesland", outerFragment.stateInput.getText().toString());
    }
}
