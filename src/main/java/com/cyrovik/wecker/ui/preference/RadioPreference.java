/*
 * A radio group bound to an integer Preference that stores the index of the checked button. The
 * entries come from a string array resource, given either as an id in code or through the
 * radioEntries attribute, and both paths end in the no-argument init. Checking a button writes its
 * position in the entry array back through the Preference.
 */
package com.cyrovik.wecker.ui.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.cyrovik.wecker.R;
import com.cyrovik.wecker.preferences.Preference;
import com.cyrovik.wecker.preferences.PreferenceManager;

public class RadioPreference extends LinearLayout implements RadioGroup.OnCheckedChangeListener{
	
	private String prefKey;
	private int defValue, alarmId;
	private String[] prefNames;
	private RadioButton[] radioButtons;
	private RadioGroup radioGroup;
	private Context context;
	private PreferenceManager preferenceManager;
	private Preference preference;
	
	public RadioPreference(Context context, String prefKey, int defValue, int prefNamesId, int alarmId, PreferenceManager preferenceManager){
		super(context);
		this.context = context;
		this.prefKey = prefKey;
		this.defValue = defValue;
		this.alarmId= alarmId;
		this.preferenceManager = preferenceManager;
		this.prefNames = context.getResources().getStringArray(prefNamesId);
		init();
	}
	
	public RadioPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}
	
	public RadioPreference(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
		init(context, attrs);
	}
	
	public RadioPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}
	
	/**
	 * XML path: the entries, default index and key come from the attributes. alarmId is -1, and
	 * preferenceManager stays null.
	 */
	private void init(Context context, AttributeSet attrs){
		this.context = context;
		TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.RadioPreference);
		alarmId = -1;
		
		defValue = typedArray.getInt(R.styleable.RadioPreference_radioDefault, 0);
		prefKey = typedArray.getString(R.styleable.RadioPreference_radioKey);
		
		prefNames = context.getResources().getStringArray(typedArray.getResourceId(R.styleable.RadioPreference_radioEntries, 0));
		typedArray.recycle();
		init();
	}
	
	private void init(){
		preference = new Preference(context, prefKey, Preference.TYPE_INT, defValue, alarmId, -1, preferenceManager);
		FrameLayout frameLayout = new FrameLayout(context);
		radioGroup = new RadioGroup(context);
		radioButtons = new RadioButton[prefNames.length];
		// Buttons are created in array order, so each button's index equals the stored value it
		// stands for.
		for (int i = 0; i < prefNames.length; i++){
			radioButtons[i] = new RadioButton(context);
			radioButtons[i].setText(prefNames[i]);
			radioGroup.addView(radioButtons[i]);
		}
		
		// The stored value must be an Integer from 0 to prefNames.length - 1, or this line throws.
		// The ids that check needs are assigned by the RadioGroup as the buttons are added.
		radioGroup.check(radioButtons[(Integer) preference.getValue()].getId());
		// The listener is attached after check, so restoring the saved selection does not write it
		// back.
		radioGroup.setOnCheckedChangeListener(this);
		frameLayout.addView(radioGroup);
		this.addView(frameLayout);
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Maps the checked id back to an index by scanning the buttons. Checking the third entry
		// stores 2, and an id that matches no button stores -1.
		int buttonIndex = -1;
		for (int i = 0; i < radioButtons.length; i++){
			if (checkedId == radioButtons[i].getId()){
				buttonIndex = i;
				break;
			}
		}
		preference.preferenceChanged(buttonIndex);
	}

}
