/*
 * An integer Preference chosen from a spinner whose entries are string resources paired by index
 * with the values array. The constructor builds the adapter and selects the entry that matches the
 * stored value, and each selection stores values[position].
 */
package com.cyrovik.wecker.ui.preference;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.cyrovik.wecker.R;
import com.cyrovik.wecker.preferences.Preference;
import com.cyrovik.wecker.preferences.PreferenceManager;

public class SpinnerPreference extends Preference implements AdapterView.OnItemSelectedListener{
	
	private LinearLayout rootView;
	/**
	 * Parallel to the constructor's valueNames: position i shows the name valueNames[i] and stores
	 * values[i].
	 */
	private int[] values;

	public SpinnerPreference(Context context, String prefKey, int defValue,
			int titleId, int[] valueNames, int[] values, int alarmId, int snooze,
			PreferenceManager preferenceManager) {
		super(context, prefKey, TYPE_INT, defValue, alarmId, snooze, preferenceManager);
		
		this.values = values;
		
		String[] valueNamesString = new String[valueNames.length];
		
		for (int i = 0; i < valueNames.length; i++){
			valueNamesString[i] = context.getString(valueNames[i]);
		}
		
		ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, valueNamesString);
		
		rootView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.spinner_layout, null, false);
		Spinner spinner = (Spinner) rootView.findViewById(R.id.spinner2);
		spinner.setAdapter(spinnerArrayAdapter);
		spinner.setOnItemSelectedListener(this);
		// With values {5, 10, 15} and a stored 10, the spinner starts at position 1.
		int position = getItemPositionFromValue((Integer) getValue());
		spinner.setSelection(position);
		TextView titleTV = (TextView) rootView.findViewById(R.id.textView);
		// A negative titleId removes the title row.
		if (titleId >= 0)
			titleTV.setText(titleId);
		else
			rootView.removeView(titleTV);
		
	}
	
	private int getItemPositionFromValue(int value){
		// With duplicate values the first position wins; a stored value that is not in the array
		// throws.
		for (int i = 0; i < values.length; i++)
			if (values[i] == value)
				return i;
		
		throw new IllegalArgumentException("value " + value + " is not in values[]");
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// values must have at least as many entries as valueNames, since position indexes the
		// adapter's list.
		preferenceChanged(values[position]);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {}

	public View getView() {
		return rootView;
	}

}
