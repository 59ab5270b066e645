/*
 * A string Preference shown as a title and summary row whose summary mirrors the stored value.
 * Tapping the row opens a dialog prefilled with that summary. OK stores the typed text and
 * refreshes the summary, and the cancel button changes nothing.
 */
package com.cyrovik.wecker.ui.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.cyrovik.wecker.R;
import com.cyrovik.wecker.preferences.Preference;
import com.cyrovik.wecker.preferences.PreferenceManager;
import com.cyrovik.wecker.ui.SummaryTextView;

/**
 * A Preference of type TYPE_STRING holding a String. It is shown as title and summary, and tapping
 * opens an edit dialog.
 */
public class EditTextPreference extends Preference implements View.OnClickListener{
	
	private int resId;
	private SummaryTextView summaryTextView;
	private Context context;

	public EditTextPreference(Context context, String prefKey, Object defValue,
			int titleId, int alarmId, int snooze, PreferenceManager preferenceManager) {
		super(context, prefKey, TYPE_STRING, defValue, alarmId, snooze, preferenceManager);
		this.context = context;
		resId = titleId;
		
		// The summary passed here is a placeholder that refreshSummary replaces at once with the
		// stored value, which must be a String.
		summaryTextView = new SummaryTextView(context, context.getString(resId), "abc");
		summaryTextView.setOnClickListener(this);
		refreshSummary();
	}
	
	private void refreshSummary(){
		summaryTextView.setSummary((String) getValue());
	}
	
	public View getView() {
		return summaryTextView.getRootView();
	}

	@Override
	public void onClick(View v) {
		View dialogContentView = LayoutInflater.from(context).inflate(R.layout.et_layout, null, false);
		final EditText editText = (EditText) dialogContentView.findViewById(R.id.editText2);
		// Prefilling from the summary matches the stored value because the summary is refreshed
		// after every store.
		editText.setText(summaryTextView.getSummary());
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setView(dialogContentView)
		.setTitle(resId)
		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String input = editText.getText().toString();
				// The value is stored first so that refreshSummary reads the new one; an empty
				// input is stored as an empty string.
				preferenceChanged(input);
				refreshSummary();
				dialog.dismiss();
			}
		}).setNegativeButton(R.string.abbrechen, null).create().show();
	}

}
