/*
 * Manages the calendar settings stored under the calendar settings name: a typed or completed
 * state name, one holiday calendar (name and id), and a set of calendar ids to use. The detect
 * button reads the device calendars through the content resolver and looks for a holiday calendar
 * by display name. It then opens dialogs to accept that calendar, pick one by hand or subscribe
 * through a web page. The choose button lists all calendars with checkboxes and saves the checked
 * ids. Each dialog and view callback is a static nested class that reaches back to this fragment
 * through a stored reference.
 */
package com.cyrovik.wecker.dataprovider.fragment;

import android.Manifest.permission;
import android.app.AlertDialog;
import android.app.backup.BackupManager;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrovik.wecker.AppLog;
import com.cyrovik.wecker.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A simple fragment with the calendar settings.
 * Use the {@link #newInstance} factory method to
 * create an instance of this fragment.
 * 
 */
public class SettingsKalenderFragment extends SettingsFragment {
	/**
	 * StateTextWatcher reads this field on each edit, and its text is stored under Bundesland.
	 */
	AutoCompleteTextView stateInput;
	private Button detectHolidaysButton;
	private Button chooseCalendarsButton;
	private TextView holidayNameView;
	/**
	 * calendarId and calendarName hold the last holiday calendar matched by detectHolidays. The
	 * defaults remain until a match occurs, and AcceptDetectedCalendarListener stores them only
	 * after one.
	 */
	int calendarId = -1;
	String calendarName = "ER";

	public static SettingsKalenderFragment newInstance() {
		SettingsKalenderFragment fragment = new SettingsKalenderFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayout view = (LinearLayout) inflater.inflate(R.layout.settings_layout_kalender, container, false);
		Toolbar toolbar = (Toolbar)view.findViewById(R.id.toolbar);
		ActionBarActivity activity = (ActionBarActivity)getActivity();
		if(toolbar != null) {
			activity.setSupportActionBar(toolbar);
		}
		detectHolidaysButton = (Button)view.findViewById(R.id.button1);
		chooseCalendarsButton = (Button)view.findViewById(R.id.button6);
		holidayNameView = (TextView)view.findViewById(R.id.textView2);
		stateInput = (AutoCompleteTextView)view.findViewById(R.id.autoCompleteTextView1);
		String[] stateNames = getResources().getStringArray(R.array.bundeslander);
		// Offers the names from R.array.bundeslander as completions, but free text is still
		// accepted.
		stateInput.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, stateNames));
		// The saved value is set before StateTextWatcher is added, so restoring it does not
		// trigger a write back.
		stateInput.setText(readString("Bundesland",""));
		// Shows the stored holiday calendar name, or ERROR when none has been chosen yet.
		updateHolidayLabel();

		detectHolidaysButton.setOnClickListener(new DetectHolidaysClickListener(this));

		stateInput.addTextChangedListener(new StateTextWatcher(this));

		// The listener also gets the cast host activity, which it uses for the content resolver
		// and as the dialog context.
		chooseCalendarsButton.setOnClickListener(new ChooseCalendarsClickListener(this, activity));

		return view;
	}

	/**
	 * Returns true below Android M, where calendar access is granted at install. On M and later
	 * without READ_CALENDAR, it asks through the fragment with request code 385, logs the refusal
	 * and returns false.
	 */
	private boolean hasCalendarPermission() {
		boolean ok = true;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
				&& getActivity().checkSelfPermission(permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(new String[] {permission.READ_CALENDAR}, 385);
			AppLog.log("SettingsKalenderFragment", "No permission to read calendar", getActivity());
			ok = false;
		}
		return ok;
	}



	/**
	 * Lists all calendars, keeps the last one whose display name contains "Feiertage in" or
	 * "Holidays in", and opens a dialog. For example, with calendars (2, "Holidays in X") and (5,
	 * "Feiertage in Y"), calendarId ends as 5. Both dialogs share one ManualChoiceListener over
	 * every calendar and one SubscribeListener.
	 */
	final void detectHolidays() {
		Cursor calendarCursor = null;
		ContentResolver cr = getActivity().getContentResolver();

		// From Ice Cream Sandwich on, the public CalendarContract columns are queried after the
		// permission check. Earlier versions query the provider URI with literal column names.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			String[] projection = new String[]{
					CalendarContract.Calendars._ID,                           // 0
					CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
			};
			if(!hasCalendarPermission()) {
				// Returns with no dialog; a grant for the request started by hasCalendarPermission
				// later repeats the detect click.
				return;
			}
			calendarCursor = cr.query(CalendarContract.Calendars.CONTENT_URI, projection, null, null, null);
		}
		else {
			String[] projection = new String[]{
					"_id",                           // 0
					"calendar_displayName"
			};
			calendarCursor = cr.query(Uri.parse("content://com.android.calendar/calendars"), projection, null, null,null);
		}
		List<String> calendarNames = new ArrayList<>();
		List<Integer> calendarIds = new ArrayList<>();
		int id = 0;
		String name;
		boolean found = false;

		// A null cursor skips the loop, which leads to the not-found dialog with an empty manual
		// list.
		if (calendarCursor != null) {
			while (calendarCursor.moveToNext()) {
				// Columns are looked up by literal names that equal the CalendarContract constants
				// used in the newer projection, so one loop serves both queries.
				name = calendarCursor.getString(calendarCursor.getColumnIndex("calendar_displayName"));
				id = calendarCursor.getInt(calendarCursor.getColumnIndex("_id"));

				calendarNames.add(name);
				calendarIds.add(id);
				// A later match overwrites an earlier one, so the dialog offers the last matching
				// calendar in cursor order.
				if(name.contains("Feiertage in") || name.contains("Holidays in")) {
					calendarId = id;
					calendarName = name;
					found = true;
				}
			}
			calendarCursor.close();
		}
		// Copies the lists into arrays where index i names the same calendar in both, which the
		// manual picker relies on.
		final String[] calNames = new String[calendarNames.size()];
		for (int i = 0; i != calendarNames.size() ;i++)
			calNames[i] = calendarNames.get(i);

		final int[] calIds = new int[calendarIds.size()];
		for (int i = 0; i != calendarNames.size() ;i++)
			calIds[i] = calendarIds.get(i);

		ManualChoiceListener manualListener = new ManualChoiceListener(this, calNames, calIds);

		SubscribeListener aboListener = new SubscribeListener(this);

		// When a calendar is found, the positive button accepts it, the negative button picks by
		// hand and the neutral button subscribes. When none is found, the positive button
		// subscribes and the neutral button picks by hand.
		if (found) {//Feiertagkalender Gefunden
			Resources resources = getResources();
			String message = resources.getString(R.string.agM1) + " " + calendarName + " " + resources.getString(R.string.agM2);
			new AlertDialog.Builder(getActivity())
					.setTitle(R.string.agT)
					.setMessage(message)
					.setPositiveButton(R.string.ja, new AcceptDetectedCalendarListener(this))
					.setNegativeButton(R.string.manuell, manualListener)
					.setNeutralButton(R.string.abonnieren, aboListener)
					.create().show();
		} else {//Feiertaege nicht gefunden
			new AlertDialog.Builder(getActivity())
					.setTitle(R.string.ngT)
					.setMessage(R.string.ngM)
					.setPositiveButton(R.string.abonnieren, aboListener)
					.setNeutralButton(R.string.manuell, manualListener)
					.create().show();
		}

	}

	final void updateHolidayLabel() {
		// Reads FeiertagName on each call, so the label reflects writes made by either the accept
		// listener or the manual pick listener.
		holidayNameView.setText(getResources().getString(R.string.akt) + readString("FeiertagName", "ERROR"));
	}

	@Override
	public void onDestroyView() {
		// Asks the backup service for a new backup of the stored settings when the view goes away.
		BackupManager bm = new BackupManager(getActivity());
		bm.dataChanged();
		super.onDestroyView();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only hasCalendarPermission asks through the fragment; the calendar selection asks
		// through the activity. A grant therefore resumes holiday detection.
		if(requestCode == 385) {
			// Acts only on the READ_CALENDAR entry. A refusal shows noCalendarPermission instead
			// of asking again.
			for(int i = 0;i < permissions.length;i++) {
				if(permissions[i].equals(permission.READ_CALENDAR)) {
					if(grantResults[i] == PackageManager.PERMISSION_GRANTED) {
						detectHolidaysButton.callOnClick();
					}
					else {
						showMessage(R.string.noCalendarPermission);
					}
				}
			}
		}
	}

	@Override
	public String getSettingsName() {
		// Selects the key prefix in SettingsFragment for every value on this screen.
		return "calendar";
	}

	/**
	 * Each listener below is a static nested class that holds an explicit reference to the
	 * fragment or to its parent listener.
	 */
	static class DetectHolidaysClickListener implements View.OnClickListener {

		DetectHolidaysClickListener(SettingsKalenderFragment outerFragment) {
			this.outerFragment = outerFragment;
		}

		final SettingsKalenderFragment outerFragment;

		@Override
		public void onClick(View v) {
			outerFragment.detectHolidays();
		}
	}

	static class StateTextWatcher implements TextWatcher {

		StateTextWatcher(SettingsKalenderFragment outerFragment) {
			this.outerFragment = outerFragment;
		}

		final SettingsKalenderFragment outerFragment;

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Saves on every change, typed on any keyboard or picked from the list, so the stored
			// state follows the field.
			outerFragment.writeString("Bundesland", outerFragment.stateInput.getText().toString());
		}
	}

	/**
	 * Opens a multi-choice dialog of all calendars and stores the ids of the checked ones under
	 * Calendars.
	 */
	static class ChooseCalendarsClickListener implements View.OnClickListener {

		ChooseCalendarsClickListener(SettingsKalenderFragment fragment, ActionBarActivity hostActivity) {
			this.fragment = fragment;
			activity = hostActivity;
		}

		final SettingsKalenderFragment fragment;
		final ActionBarActivity activity;

		@Override
		public void onClick(View v) {
			// On M and later without the permission, a click only requests it; the dialog opens on
			// a later click.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
					&& fragment.getActivity().checkSelfPermission(permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
				fragment.getActivity().requestPermissions(new String[] {permission.READ_CALENDAR}, 385);
			}
			else {
				ContentResolver cr = activity.getContentResolver();
				String[] projection = new String[]{
						CalendarContract.Calendars._ID,                           // 0
						CalendarContract.Calendars.CALENDAR_DISPLAY_NAME};

				Cursor c = cr.query(CalendarContract.Calendars.CONTENT_URI, projection,
						null, null, null);
				if (c != null) {
					// moveToFirst followed by the isAfterLast loop visits every row, and an empty
					// cursor leaves both lists empty.
					c.moveToFirst();
					List<Integer> ids = new ArrayList<>();
					List<String> calendars = new ArrayList<>();
					while (!c.isAfterLast()) {
						String name = c.getString(c
								.getColumnIndex(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME));
						int id = c.getInt(c.getColumnIndex(CalendarContract.Calendars._ID));

						ids.add(id);
						calendars.add(name);
						c.moveToNext();
					}
					c.close();
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setTitle(R.string.selectcalendars);
					// This array is shared: CalendarCheckListener updates it on each tap and
					// SaveCalendarsListener reads it on OK. Its index matches both ids and
					// calendars.
					final boolean[] checkedStates = new boolean[calendars.size()];
					Set<String> selectedCal = fragment.readStringSet("Calendars", null);
					for (int i = 0; i < ids.size(); i++) {
						// When the read yields null, every calendar starts checked, while a saved
						// empty set leaves all of them unchecked. For example, a saved set {"3"}
						// with ids [1, 3] gives [false, true].
						if(selectedCal == null) {
							checkedStates[i] = true;
							continue;
						}
						if (selectedCal.contains(String.valueOf(ids.get(i)))) {
							checkedStates[i] = true;
						}
					}
					builder.setMultiChoiceItems(calendars.toArray(new String[calendars.size()]), checkedStates,
							new CalendarCheckListener(this, checkedStates));
					builder.setPositiveButton(R.string.ok, new SaveCalendarsListener(this, checkedStates, ids));
					// Cancel has no listener, so the stored set keeps its previous value even if
					// boxes were toggled.
					builder.setNegativeButton(R.string.abbrechen, null);
					builder.create().show();
				}
			}
		}
	}

	static class CalendarCheckListener implements DialogInterface.OnMultiChoiceClickListener {

		CalendarCheckListener(ChooseCalendarsClickListener outerListener, boolean [] states) {
			this.outerListener = outerListener;
			checkedStates = states;
		}

		final ChooseCalendarsClickListener outerListener;
		final boolean [] checkedStates;

		@Override
		public void onClick(DialogInterface dialog, int which, boolean isChecked) {
			checkedStates[which] = isChecked;
		}
	}

	static class SaveCalendarsListener implements DialogInterface.OnClickListener {

		SaveCalendarsListener(ChooseCalendarsClickListener outerListener, boolean [] states, List ids) {
			this.outerListener = outerListener;
			checkedStates = states;
			this.ids = ids;
		}

		final ChooseCalendarsClickListener outerListener;
		final boolean [] checkedStates;
		final List ids;

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Builds a new set on each OK, so unchecked calendars are dropped. Ids are stored as
			// decimal strings to match the contains check when the dialog opens again.
			Set<String> selected = new HashSet<>();
			for (int i = 0; i < checkedStates.length; i++) {
				if (checkedStates[i]) {
					selected.add(String.valueOf(ids.get(i)));
				}
			}
			outerListener.fragment.writeStringSet("Calendars", selected);
		}
	}

	/**
	 * Shows an explanation dialog whose OK button opens the Google Calendar web page.
	 */
	static class SubscribeListener implements DialogInterface.OnClickListener {


		SubscribeListener(SettingsKalenderFragment outerFragment) {
			this.outerFragment = outerFragment;
		}
		final SettingsKalenderFragment outerFragment;

		@Override
		public void onClick(DialogInterface dialog, int which) {
			new AlertDialog.Builder(outerFragment.getActivity())
					.setTitle(R.string.aT)
					.setMessage(R.string.aM)
					.setPositiveButton(R.string.ok, new OpenCalendarPageListener(this)).create().show();

		}
	}

	static class OpenCalendarPageListener implements DialogInterface.OnClickListener {

		OpenCalendarPageListener(SubscribeListener outerListener) {
			this.outerListener = outerListener;
		}

		final SubscribeListener outerListener;

		@Override
		public void onClick(DialogInterface dialog, int which) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com/calendar/render"));
			// Wraps the view intent in a chooser titled "Web browser", so the user picks the app
			// that opens the page.
			outerListener.outerFragment.startActivity(Intent.createChooser(intent, "Web browser"));
		}
	}

	/**
	 * Opens a single-choice list of all calendar names collected by detectHolidays.
	 */
	static class ManualChoiceListener implements DialogInterface.OnClickListener {


		ManualChoiceListener(SettingsKalenderFragment fragment, String [] names, int [] ids) {
			this.fragment = fragment;
			calNames = names;
			calIds = ids;
		}

		final SettingsKalenderFragment fragment;
		final String [] calNames;
		final int [] calIds;

		@Override
		public void onClick(DialogInterface dialog, int which) {
			AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
			builder.setTitle(R.string.alertWKalender).setItems(calNames, new ManualCalendarPickedListener(this));
			builder.create().show();
		}
	}

	static class ManualCalendarPickedListener implements DialogInterface.OnClickListener {

		ManualCalendarPickedListener(ManualChoiceListener outerListener) {
			this.outerListener = outerListener;
		}

		final ManualChoiceListener outerListener;

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// which indexes both parallel arrays, so the stored name and id belong to the same
			// calendar.
			outerListener.fragment.writeString("FeiertagName", outerListener.calNames[which]);
			outerListener.fragment.writeInt("FeiertagId", outerListener.calIds[which]);
			outerListener.fragment.updateHolidayLabel();
		}
	}

	static class AcceptDetectedCalendarListener implements DialogInterface.OnClickListener {

		AcceptDetectedCalendarListener(SettingsKalenderFragment outerFragment) {
			this.outerFragment = outerFragment;
		}

		final SettingsKalenderFragment outerFragment;

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Stores the calendar found by the last detectHolidays run; this button appears only
			// when a match was found.
			outerFragment.writeString("FeiertagName", outerFragment.calendarName);
			outerFragment.writeInt("FeiertagId", outerFragment.calendarId);
			outerFragment.updateHolidayLabel();

		}
	}
}
