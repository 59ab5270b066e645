/*
 * Makes an alarm row checkable. A click toggles a flag. Setting it shows a check icon; clearing it
 * removes the icon and calls resetState. Each change is then passed to an optional listener.
 */
package com.cyrovik.wecker;

import android.content.Context;
import android.widget.Checkable;
import android.widget.CompoundButton;

class CheckableItemView extends AlarmItemView implements Checkable {
    private CompoundButton.OnCheckedChangeListener checkedChangeListener = null;
    private boolean checked = false;

    public CheckableItemView(Context context) {
        super(context);
        // At construction this is setChecked(false): the icon is cleared and resetState runs. No
        // listener is set yet, so nothing is notified.
        setChecked(checked);
        setOnClickListener(new ToggleOnClickListener(this));
    }

    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;
        if (checked) {
            imageView.setImageResource(R.drawable.ic_check_black_24dp);
        } else {
            imageView.setImageDrawable(null);
            resetState();
        }

        // The listener gets null as its button argument, so it must rely only on the boolean.
        if (checkedChangeListener != null)
            checkedChangeListener.onCheckedChanged(null, checked);
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }

    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener checkedChangeListener){
        this.checkedChangeListener = checkedChangeListener;
    }
}
