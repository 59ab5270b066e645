/*
 * A check box that reads and writes a boolean Preference, built either from XML attributes or from
 * code with a key, default, title and alarm id. Every constructor ends in the no-argument init,
 * which creates the Preference, sets the box from its stored value and then listens for changes.
 * The box shows the stored value XORed with invert, and each change is XORed again before it is
 * written, so the stored value keeps its meaning.
 */
package com.cyrovik.wecker.ui.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.cyrovik.wecker.R;
import com.cyrovik.wecker.preferences.Preference;
import com.cyrovik.wecker.preferences.PreferenceManager;
import com.cyrovik.wecker.preferences.ValueChangedListener;

/**
 * A checkbox bound to a Preference of type TYPE_BOOLEAN holding a Boolean. When invert is set,
 * the box shows the opposite of the stored value.
 */
public class CompoundButtonPreference extends LinearLayout implements CompoundButton.OnCheckedChangeListener{
	
	private static final String TAG = "CompoundButtonPreferenc";

	private String prefKey, prefName;
	private int alarmId;
	private Object defValue;
	private CompoundButton compoundButton;
	private Context context;
	private Preference preference;
	private PreferenceManager preferenceManager;
	private boolean invert = false;
	
	public CompoundButtonPreference(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}
	
	public CompoundButtonPreference(Context context, AttributeSet attrs, int defStyle, int defStyleRes){
		super(context, attrs, defStyle, defStyleRes);
		init(context, attrs);
	}
	
	public CompoundButtonPreference(Context context, AttributeSet attrs){
		super(context, attrs);
		init(context, attrs);
	}
	
	public CompoundButtonPreference (Context context, String prefKey, Object defValue, int titleId,
			int alarmId, PreferenceManager preferenceManager){
		super(context);
		this.alarmId = alarmId;
		this.defValue = defValue;
		this.prefKey = prefKey;
		this.preferenceManager = preferenceManager;
		this.context = context;
		this.prefName = context.getString(titleId);
		init();
	}
	
	public CompoundButtonPreference (Context context, String prefKey, Object defValue, int titleId,
			int alarmId, PreferenceManager preferenceManager, boolean invert){
		super(context);
		this.alarmId = alarmId;
		this.invert = invert;
		this.defValue = defValue;
		this.prefKey = prefKey;
		this.preferenceManager = preferenceManager;
		this.context = context;
		this.prefName = context.getString(titleId);
		init();
	}

	public void invertVisibleCheckAndPreference(boolean invert){
		// Only changes the flag. The box keeps the state set in init, and later clicks are stored
		// using the new flag.
		this.invert = invert;
	}
	
	/**
	 * XML path: the title, default boolean and key come from the attributes. alarmId is -1, and
	 * preferenceManager stays null.
	 */
	private void init(Context context, AttributeSet attrs){
		TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.CompoundButtonPreference);
		alarmId = -1;
		
		this.context = context;
		defValue = typedArray.getBoolean(R.styleable.CompoundButtonPreference_prefDefault, false);
		prefKey = typedArray.getString(R.styleable.CompoundButtonPreference_prefKey);
		prefName = typedArray.getString(R.styleable.CompoundButtonPreference_prefTitle);
		
		typedArray.recycle();
		init();
	}
	
	private void init(){
		// snooze is passed as -1. The stored value must be a Boolean, or the cast below fails.
		preference = new Preference(context, prefKey, Preference.TYPE_BOOLEAN, defValue, alarmId, -1, preferenceManager);
		compoundButton = new CheckBox(context);
		boolean value = (Boolean) preference.getValue();
		Log.d(TAG, "key " + prefKey + " value " + (value != invert));
		// With invert true, a stored true shows an unchecked box, and checking it then stores
		// false.
		compoundButton.setChecked(value != invert);
		compoundButton.setOnCheckedChangeListener(this);
		compoundButton.setText(prefName);
		this.addView(compoundButton);
	}

	@Override
	public void onCheckedChanged(CompoundButton cb, boolean value) {
		Log.d(TAG, "key changed " + prefKey + " value " + value);
		// Unchecking with invert true stores true, because false != true.
		preference.preferenceChanged(value != invert);
	}
	
	public CompoundButton getView(){
		return compoundButton;
	}

	public void setValueChangedListener(ValueChangedListener vcl) {
		// Usable on any instance, since every constructor has created the preference before
		// returning.
		preference.setValueChangedListener(vcl);
	}
	
	public boolean getValue(){
		// Returns the stored value, not the shown one, so it differs from the box whenever invert
		// is true.
		return (Boolean) preference.getValue();
	}

}
