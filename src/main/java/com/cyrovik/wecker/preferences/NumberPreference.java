/*
 * Dialog preference that lets the user pick an int with a NumberPicker inside a min/max range and
 * persists it as an int. The range and summary format come either from the programmatic
 * constructor or from the NumberPreference styled attributes. The picker is built in
 * onCreateDialogView, given its range and current value in onBindDialogView, and read back in
 * onDialogClosed. An accepted value goes through setValue, which stores it, persists it and
 * refreshes the summary.
 */
package com.cyrovik.wecker.preferences;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.cyrovik.wecker.R;

public class NumberPreference extends DialogPreference {
    public final static boolean WRAP_SELECTOR_WHEEL = true;
    private NumberPicker picker;
    private int maxValue = 9999999;
    private int minValue;
    private int value;
    private int summaryResId;


    /**
     * Builds the preference without XML attributes: defValue becomes the default, from and to
     * bound the picker, and summaryId formats the summary, with 0 or less showing the plain
     * number.
     */
    public NumberPreference(Context context, int titleId, int summaryId, String key, int defValue, int from, int to) {
        super(context, null);

        summaryResId = summaryId;
        setKey(key);
        setDefaultValue(defValue);
        minValue = from;
        maxValue = to;
        setTitle(titleId);
    }


    public NumberPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    public NumberPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    /**
     * A missing attribute yields 0, so the range can end up 0..0.
     */
    private void init(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.NumberPreference);
        minValue = a.getInt(R.styleable.NumberPreference_minValue, 0);
        maxValue = a.getInt(R.styleable.NumberPreference_maxValue, 0);
        summaryResId = a.getResourceId(R.styleable.NumberPreference_summaryFormat, 0);
        a.recycle();
    }

    @Override
    protected View onCreateDialogView() {
        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;

        picker = new NumberPicker(getContext());
        picker.setLayoutParams(params);
        // At this point the picker's range is still its initial one, so this value can be clamped;
        // onBindDialogView sets it again once min and max are applied.
        picker.setValue(getValue());

        final FrameLayout dialogView = new FrameLayout(getContext());
        dialogView.addView(picker);

        return dialogView;
    }

    @Override
    protected void onBindDialogView(View v) {
        super.onBindDialogView(v);
        // Min and max are set before the value, so the value set below is clamped to the intended
        // bounds, not to the picker's initial range.
        picker.setMinValue(minValue);
        picker.setMaxValue(maxValue);
        picker.setWrapSelectorWheel(WRAP_SELECTOR_WHEEL);
        picker.setValue(getValue());
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            // Clearing focus commits any number the user typed into the picker's text field before
            // getValue reads it.
            picker.clearFocus();
            final int newValue = picker.getValue();

            // A registered change listener can veto the new value; if it does, the stored value
            // and the summary stay unchanged.
            if (callChangeListener(newValue)) {
                setValue(newValue);
            }
        }
    }

    public void setValue(int value) {
        this.value = value;
        persistInt(this.value);
        refreshSummary();
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // If the XML default attribute has no int, minValue is used as the default.
        return a.getInt(index, minValue);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // Restores the persisted int, falling back to minValue, or on first use applies the
        // default; the cast requires that default to be an Integer, which it is when the
        // programmatic constructor boxes its int defValue.
        setValue(restoreValue ? getPersistedInt(minValue) : (Integer) defaultValue);
    }

    private void refreshSummary() {
        // A positive resource id is used as a format string with the value as its one argument: a
        // format of "%d min" with value 5 shows "5 min".
        if (summaryResId > 0)
            setSummary(getContext().getString(summaryResId, getValue()));
        else
            setSummary(String.valueOf(getValue()));
    }

    public int getValue() {
        return value;
    }
}
