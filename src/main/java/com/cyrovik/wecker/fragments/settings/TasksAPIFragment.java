/*
 * Builds the settings page for a task-list source reached through GoogleAPIHelper. The helper's
 * login view is added to the inflated layout, and the radio buttons, due-date checkbox and field,
 * and the select and refresh buttons store their choices through the parent's get/put helpers.
 * Refresh fetches task lists on a background thread and stores them as "id#title" strings under
 * "ListIds". Select reads those strings into a multi-choice dialog and saves the checked ids under
 * "selectedListIds". Each setting change that alters which lists or tasks apply resets
 * "lastListUpdate" to Var.DEFAULT_TIME, and the controls are enabled only while the helper reports
 * a login.
 */
package com.cyrovik.wecker.fragments.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Toast;

import com.google.api.services.tasks.model.TaskList;
import com.cyrovik.wecker.R;
import com.cyrovik.wecker.Var;
import com.cyrovik.wecker.helper.GoogleAPIHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TasksAPIFragment extends SettingsProviderFragment {
	
	private static final String TAG = "TasksAPIFragment";

	/**
	 * Created on the first show request and reused for later ones.
	 */
	private ProgressDialog progressDlg;
	private GoogleAPIHelper apiHelper;
	private RadioButton allListBtn;
	private RadioButton someListBtn;
	private Button refreshBtn;
	private Button selectBtn;
	private CheckBox dueCheckBox;
	private EditText dueText;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Must exist before updateEnable and the refresh path, which both query the login state.
		apiHelper = new GoogleAPIHelper(this);
		View v = LayoutInflater.from(getActivity()).inflate(R.layout.settings_layout_tasks, container, false);
		LinearLayout tasksLayout = (LinearLayout) v.findViewById(R.id.linearLayout1);
		tasksLayout.addView(apiHelper.getGoogleView(container));
		allListBtn = (RadioButton) tasksLayout.findViewById(R.id.radioButton7);
		someListBtn = (RadioButton) tasksLayout.findViewById(R.id.radioButton6);
		boolean selectLists = getBoolean("selectLists", false);
		dueCheckBox = (CheckBox) tasksLayout.findViewById(R.id.checkBox20);
		dueText = (EditText) tasksLayout.findViewById(R.id.editText8);
		dueCheckBox.setChecked(getBoolean("listOnlyTodayDue", false));
		// Start the due-time field with the visibility that matches the stored flag.
		int visibility = View.INVISIBLE; 
		if (getBoolean("listOnlyTodayDue",false)) visibility = View.VISIBLE;

		CompoundButton.OnCheckedChangeListener dueListener = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {
				// Comparing with the stored value first means only a real change resets
				// lastListUpdate, not a repeated write of the same value.
				if (isChecked != getBoolean("listOnlyTodayDue", false)) putLong("lastListUpdate", Var.DEFAULT_TIME);
				putBoolean("listOnlyTodayDue", isChecked);
				int visibility = View.INVISIBLE;
				if (isChecked) visibility = View.VISIBLE;
				dueText.setVisibility(visibility);
			}
		};

		dueText.setVisibility(visibility);
		// The stored state was applied at setChecked above before this listener is attached, so
		// loading the page neither writes prefs nor resets lastListUpdate.
		dueCheckBox.setOnCheckedChangeListener(dueListener);
		dueText.setText(String.valueOf(getInt("dueTime", Var.DEFAULT_DUE_TIME)));
		allListBtn.setChecked(!selectLists);
		someListBtn.setChecked(selectLists);
		// Both radio listeners are attached after their initial checked state is set. On a switch
		// the button losing its check still resets lastListUpdate, but only the button gaining it
		// writes selectLists.
		allListBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton button, boolean newVal) {
				if (newVal) putBoolean("selectLists", false);
				putLong("lastListUpdate", Var.DEFAULT_TIME);
				
			}
		});
		someListBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton button, boolean newVal) {
				if (newVal) putBoolean("selectLists", true);
				putLong("lastListUpdate", Var.DEFAULT_TIME);
			}
		});
		
		selectBtn = (Button) tasksLayout.findViewById(R.id.button21);
		selectBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Passing true lets the dialog open after a fetch when no lists are cached yet.
				selectList(true);
				
			}
		});

		refreshBtn = (Button) tasksLayout.findViewById(R.id.button22);
		refreshBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				refreshLists(false);
				
			}
		});
		Set<String> storedLists = getStringSet("ListIds", null);
		// First visit with no cached lists fetches them without opening the dialog.
		if (storedLists == null || storedLists.isEmpty()) refreshLists(false);
		// Runs last because it touches every control found above.
		updateEnable();
		return v;

	}
	
	/**
	 * Shows a dialog of the cached lists and saves the checked ids. With nothing cached it starts
	 * a refresh only when showListAfterUpdate is true. The refresh calls back with false, so an
	 * empty fetch ends here instead of looping.
	 */
	private void selectList(final boolean showListAfterUpdate) {
		Set<String> storedLists = getStringSet("ListIds", null);
		if (storedLists == null || storedLists.isEmpty()) {
			if (showListAfterUpdate) refreshLists(true);
			return;
		}
		ArrayList<String> listId = new ArrayList<String>();
		ArrayList<String> listName = new ArrayList<String>();
		// entries are stored as "id#title"
		for (String entry : storedLists) {
			// Split at the first '#'. A title may contain '#' but an id must not, e.g.
			// "a1#Work#Home" gives id "a1" and name "Work#Home". An entry without '#' makes separator -1
			// and substring throws.
			int separator = entry.indexOf('#');
			String id = entry.substring(0, separator);
			String name = entry.substring(separator+1);
			listId.add(id);
			listName.add(name);
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.selectLists);
		// Shared by the item listener and the OK handler, so it holds the live checked state while
		// the dialog is open.
		final boolean[] checked = new boolean[listName.size()];
		final Set<String> oldIds = getStringSet("selectedListIds", null);
		for (int i = 0; i < listId.size(); i++) {
			// With no saved selection every list starts checked, e.g. on first use all lists
			// appear ticked.
			if (oldIds == null) checked[i] = true;
			else if (oldIds.contains(listId.get(i))) checked[i] = true;
		}
		builder.setMultiChoiceItems(listName.toArray(new String[listName.size()]), checked, new DialogInterface.OnMultiChoiceClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				checked[which] = isChecked;
				
			}
		});
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Set<String> selectedIds = new HashSet<String>();
				for (int i = 0; i < checked.length; i++) {
					if (checked[i]) {
						selectedIds.add(listId.get(i));
					}
				}
				// Example: old {a1} and new {a1} keep lastListUpdate. New {a1, b2}, or no earlier
				// selection, resets it.
				if (oldIds == null || !oldIds.equals(selectedIds)) putLong("lastListUpdate", Var.DEFAULT_TIME);
				putStringSet("selectedListIds", selectedIds);
			}
		});
		// Cancel leaves the earlier selection untouched.
		builder.setNegativeButton(R.string.abbrechen, null);

		builder.create().show();
		
	}

	/**
	 * Fetches task lists off the UI thread and caches them. It returns with no feedback when not
	 * logged in. With showListAfterUpdate it then opens the selection dialog on the UI thread.
	 */
	private void refreshLists(final boolean showListAfterUpdate) {
		if (!apiHelper.isLoggedIn()) return;
		if (apiHelper.areGooglePlayServicesAvailable()) {
			Thread t = new Thread() {
				@Override
				public void run() {
					showProgress(true);
					List<TaskList> taskLists = apiHelper.getTasksLists();
					// A null result keeps the previously cached ListIds.
					if (taskLists != null) {
						Set<String> ids = new HashSet<String>();
						for (TaskList taskList : taskLists) {
							// The char '#' is appended as text, giving entries like "a1#Work" that
							// selectList splits again.
							ids.add(taskList.getId() + '#' + taskList.getTitle());
						}
						putStringSet("ListIds", ids);
					}

					showProgress(false);
					if (showListAfterUpdate) {
						// the dialog has to be built on the UI thread
						Activity activity = getActivity();
						if (activity != null)
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									selectList(false);
								}
							});
					}
				}
			};
			t.start();

		}
		else {
			Toast.makeText(getActivity(), "error", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Posts the dialog change to the UI thread, since it is called from the fetch thread. It does
	 * nothing once the fragment has no activity. refreshLists always requests show before hide.
	 */
	private void showProgress(final boolean show) {
		if (getActivity() != null)
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (show) {
						if (progressDlg == null) {
							progressDlg = new ProgressDialog(getActivity());
							progressDlg.setCancelable(false);
							progressDlg.setMessage(getString(R.string.wait));
							progressDlg.setIndeterminate(true);
						}
						progressDlg.show();
					} else {
						progressDlg.dismiss();
					}
				}
			});
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "Actiity result" + resultCode);
		super.onActivityResult(requestCode, resultCode, data);
		// Lets the helper handle its login result, then updateEnable applies the new login state
		// to the controls.
		apiHelper.onActivityResult(requestCode, resultCode, data);
		updateEnable();
	}

	@Override
	public void onPause() {
		// Empty or non-numeric text falls back to the default, e.g. "abc" stores
		// Var.DEFAULT_DUE_TIME.
		int dueTime = Var.DEFAULT_DUE_TIME;
		try {
			dueTime = Integer.valueOf(dueText.getText().toString());
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		// Saved on pause rather than on each keystroke. lastListUpdate is reset only when the
		// number changed.
		if (dueTime != getInt("dueTime", Var.DEFAULT_DUE_TIME)) putLong("lastListUpdate", Var.DEFAULT_TIME);
		putInt("dueTime", dueTime);
		super.onPause();

	}

	/**
	 * Enables or disables all list and due controls together. When logged out it also clears the
	 * cached lists, the selection and lastListUpdate.
	 */
	public void updateEnable() {
		boolean enabled = apiHelper.isLoggedIn();
		selectBtn.setEnabled(enabled);
		refreshBtn.setEnabled(enabled);
		someListBtn.setEnabled(enabled);
		allListBtn.setEnabled(enabled);
		dueCheckBox.setEnabled(enabled);
		dueText.setEnabled(enabled);
		if (!enabled) {
			removePref("lastListUpdate");
			removePref("selectedListIds");
			removePref("ListIds");
		}
	}

	@Override
	public String getKey() {
		// Key string that identifies this settings provider.
		return "googleTasks";
	}

	@Override
	public int getTitle() {
		return R.string.tasksAPI;
	}
}
