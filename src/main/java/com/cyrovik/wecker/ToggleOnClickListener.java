/*
 * Turns a click into toggle() on the row it was built for, ignoring the clicked view passed in.
 */
package com.cyrovik.wecker;

import android.view.View;

class ToggleOnClickListener implements View.OnClickListener {
    final CheckableItemView owner;

    ToggleOnClickListener(CheckableItemView owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        owner.toggle();
    }
}
