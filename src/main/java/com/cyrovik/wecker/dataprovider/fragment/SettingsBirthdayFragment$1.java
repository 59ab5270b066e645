package com.cyrovik.wecker.dataprovider.fragment;

import com.facebook.r;

/**
 * Login result callback registered on the login button. It keeps a reference to its fragment.
 */
class SettingsBirthdayFragment$1 implements r<Object> {

    SettingsBirthdayFragment$1(SettingsBirthdayFragment outerClass) {
        outerFragment = outerClass;
    }

    final SettingsBirthdayFragment outerFragment;
}
