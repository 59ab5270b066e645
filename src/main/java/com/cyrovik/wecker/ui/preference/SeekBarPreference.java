/*
 * A framework preference row with a seek bar that persists an integer between minValue and
 * maxValue, read from the NumberPreference attributes. The bar itself starts at zero, so binding
 * subtracts minValue and each move adds it back before the value is stored.
 */
package com.cyrovik.wecker.ui.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cyrovik.wecker.R;

public class SeekBarPreference extends Preference {
	
	private int minValue;
	private int maxValue;
	private int value;
	private Context context;

	public SeekBarPreference(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	public SeekBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}
	
	private void init(Context context, AttributeSet attrs){
		this.context = context;
		TypedArray typedArray = context.obtainStyledAttributes(attrs,
				R.styleable.NumberPreference);
		// The minimum defaults to 0 and the maximum to 100.
		minValue = typedArray.getInt(R.styleable.NumberPreference_minValue, 0);
		maxValue = typedArray.getInt(R.styleable.NumberPreference_maxValue, 100);
		
		// Equal bounds are rejected too, so the bar always spans at least one step.
		if (minValue >= maxValue)
			throw new IllegalArgumentException("minValue has to be < maxValue");
		
		typedArray.recycle();
	}
	
	@Override
    public View onCreateView(ViewGroup parent) { 
		LayoutInflater inflater = LayoutInflater.from(context);
        return inflater.inflate(R.layout.seekbar_preference, null, false);
    }

	@Override
    public void onBindView(View view) { 
		TextView title = (TextView) view.findViewById(R.id.title);
		title.setText(getTitle());
		SeekBar seekBar = (SeekBar) view.findViewById(R.id.seekBar);
		seekBar.setMax(maxValue - minValue);
		// With minValue 5 and maxValue 30 the bar runs from 0 to 25, and a value of 12 shows as
		// progress 7.
		seekBar.setProgress(getValue() - minValue);
		// The listener is attached after setProgress, so binding stores nothing. Every later move
		// is persisted at once, whether it comes from the user or not.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				setValue(progress + minValue);
			}
		});
    }

	@Override
	protected Object onGetDefaultValue(TypedArray typedArray, int index) {
		return typedArray.getInt(index, minValue);
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		// A missing persisted int reads as minValue. When nothing is restored, defaultValue must
		// be an Integer.
		setValue(restoreValue ? getPersistedInt(minValue) : (Integer) defaultValue);
	}

	public void setValue(int value){
		this.value = value;
		persistInt(this.value);
	}
	
	public int getValue(){
		return this.value;
	}

}
