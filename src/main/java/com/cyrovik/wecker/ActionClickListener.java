/*
 * Click handler for an action fragment's image. It opens the wearable ConfirmationActivity with
 * extra "animation_type" set to 1 and asks the fragment for a result under request code 50.
 */
package com.cyrovik.wecker;

import android.content.Intent;
import android.support.wearable.activity.ConfirmationActivity;
import android.util.Log;
import android.view.View;

class ActionClickListener implements View.OnClickListener {
    final ActionFragment fragment;

    ActionClickListener(ActionFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        Log.d("T", "OnClick");
        Intent intent = new Intent(this.fragment.getActivity(), ConfirmationActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("animation_type", 1);
        // The result comes back to this fragment's onActivityResult. OffFragment and
        // SnoozeFragment act only when the request code is 50, so this number must match theirs.
        this.fragment.startActivityForResult(intent, 50);
    }
}
