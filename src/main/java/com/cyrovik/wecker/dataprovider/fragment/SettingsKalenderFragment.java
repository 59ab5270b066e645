package com.cyrovik.wecker.dataprovider.fragment;

import android.Manifest.permission;
import android.app.AlertDialog;
import android.app.backup.BackupManager;
import android.content.ContentResolver;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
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
import java.util.List;

/**
 * A simple fragment with the calendar settings.
 * Use the {@link #newInstance} factory method to
 * create an instance of this fragment.
 * 
 */
public class SettingsKalenderFragment extends SettingsFragment {
	/**
	 * Package-private so the key listener can read the typed state.
	 */
	AutoCompleteTextView stateInput;
	private Button detectHolidaysButton;
	private Button chooseCalendarsButton;
	private TextView holidayNameView;
	/**
	 * Stays -1 until detectHolidays finds a matching calendar.
	 */
	int calendarId = -1;
	/**
	 * Fallback name, kept until detectHolidays finds a match.
	 */
	String calendarName = "ER";

	public static SettingsKalenderFragment newInstance() {
		SettingsKalenderFragment fragment = new SettingsKalenderFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayout view ;
		view = (LinearLayout) inflater.inflate(R.layout.settings_layout_kalender, container, false);
		Toolbar toolbar = (Toolbar)view.findViewById(R.id.toolbar);
		ActionBarActivity activity = (ActionBarActivity)getActivity();
		if(toolbar != null) {
			activity.setSupportActionBar(toolbar);
		}
		detectHolidaysButton = (Button)view.findViewById(R.id.button1);
		chooseCalendarsButton = (Button)view.findViewById(R.id.button6);
		holidayNameView = (TextView)view.findViewById(R.id.textView2);
		stateInput = (AutoCompleteTextView)view.findViewById(R.id.autoCompleteTextView1);
		String[] bulland = getResources().getStringArray(R.array.bundeslander);
		ArrayAdapter<String> adapt  = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, bulland);
		stateInput.setAdapter(adapt);
		// Restores the saved state, or leaves the field empty when none is stored.
		stateInput.setText(readString("Bundesland",""));
		updateHolidayLabel();

		detectHolidaysButton.setOnClickListener(new SettingsKalenderFragment$1(this));

		stateInput.addTextChangedListener(new SettingsKalenderFragment$2(this));

		// The activity is passed in so the listener can query calendars and build its dialog.
		chooseCalendarsButton.setOnClickListener(new SettingsKalenderFragment$3(this, activity));

		return view;
	}

	/**
	 * Below API 23 this always returns true. Otherwise, when READ_CALENDAR is missing, it starts a
	 * request with code 385 and returns false. The answer arrives in onRequestPermissionsResult.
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



	final void detectHolidays() {
		Cursor calendarCursor = null;
		ContentResolver cr = getActivity().getContentResolver();

		// From API 14 the CalendarContract constants are used. Older versions query the same
		// provider through a raw URI and literal column names.
		if(Build.VERSION.SDK_INT >=14) {
			String[] projection = new String[]{
					CalendarContract.Calendars._ID,                           // 0
					CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
			};
			if(!hasCalendarPermission()) {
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

		if (calendarCursor != null) {
			while (calendarCursor.moveToNext()) {
				// Columns are looked up by the literal names "calendar_displayName" and "_id".
				// These equal the CalendarContract column names, so both query branches are read
				// the same way.
				name = calendarCursor.getString(calendarCursor.getColumnIndex("calendar_displayName"));
				id = calendarCursor.getInt(calendarCursor.getColumnIndex("_id"));

				calendarNames.add(name);
				calendarIds.add(id);
				// German or English holiday calendar titles count as a match. When several
				// calendars match, the last one wins.
				if(name.contains("Feiertage in") || name.contains("Holidays in")) {
					calendarId = id;
					calendarName = name;
					found = true;
				}
			}
			calendarCursor.close();
		}
		// Both lists grow together, so the arrays have equal length and index i refers to the same
		// calendar in each.
		final String[] calNames = new String[calendarNames.size()];
		for (int i = 0; i != calendarNames.size() ;i++)
			calNames[i] = calendarNames.get(i);

		final int[] calIds = new int[calendarIds.size()];
		for (int i = 0; i != calendarNames.size() ;i++)
			calIds[i] = calendarIds.get(i);

		SettingsKalenderFragment$5 secondListener = new SettingsKalenderFragment$5(this, calNames, calIds);

		SettingsKalenderFragment$4 aboListener = new SettingsKalenderFragment$4(this);

		// Yes stores the detected calendar, Manual opens the full list, and Subscribe explains how
		// to add a holiday calendar.
		if (found) {//Feiertagkalender Gefunden
			Resources ressources = getResources();
			String message = ressources.getString(R.string.agM1) + " " + calendarName + " " + ressources.getString(R.string.agM2);
			new AlertDialog.Builder(getActivity())
					.setTitle(R.string.agT)
					.setMessage(message)
					.setPositiveButton(R.string.ja, new SettingsKalenderFragment$6(this))
					.setNegativeButton(R.string.manuell, secondListener)
					.setNeutralButton(R.string.abonnieren, aboListener)
					.create().show();
		} else {//Feiertaege nicht gefunden
			// With no match, only Subscribe and Manual are offered.
			AlertDialog.Builder bl = new AlertDialog.Builder(getActivity())
					.setTitle(R.string.ngT)
					.setMessage(R.string.ngM)
					.setPositiveButton(R.string.abonnieren, aboListener)
					.setNeutralButton(R.string.manuell, secondListener);
			AlertDialog dialog = bl.create();
			dialog.show();
		}

	}

	final void updateHolidayLabel() {
		// Shows "ERROR" after the label text until a holiday calendar has been stored.
		holidayNameView.setText(getResources().getString(R.string.akt) + readString("FeiertagName", "ERROR"));
	}

	@Override
	public void onDestroyView() {
		BackupManager bm = new BackupManager(getActivity());
		bm.dataChanged();
		super.onDestroyView();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only hasCalendarPermission asks through the fragment; the calendar selection asks
		// through the activity. A grant therefore resumes holiday detection.
		if(requestCode == 385) {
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
		// Used as the key prefix for this screen's settings. Changing it hides all values stored
		// before.
		return "calendar";
	}
}
