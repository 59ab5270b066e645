/*
 * A button that, when clicked, hands its modifier wrapped in percent signs to a ButtonListener, if
 * one has been set.
 */
package com.cyrovik.wecker.ui;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import com.cyrovik.wecker.alarm.ButtonListener;

public class ModifierButton extends Button{

	private ButtonListener buttonListener;

	public ModifierButton(final String modifier, String label, Context context) {
		super(context);
		
		this.setText(label);
		
		this.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A modifier "date" becomes "%date%"; a click before setButtonListener builds the
				// string but delivers nothing.
				String modifierWithPercents = "%" + modifier + "%";
				if (buttonListener != null)
					buttonListener.pasteModifier(modifierWithPercents);
			}
		});
	}

	public void setButtonListener(ButtonListener listener) {
		this.buttonListener = listener;
	}

}
