/*
 * Speaks the titles of the user's tasks, fetched through GoogleAPIHelper and cached in this
 * provider's settings as a string set stamped by "lastListUpdate". doPreDataLoad fetches the
 * chosen or all task lists, stores the titles when every fetch worked, then calls doLiveDataLoad.
 * doLiveDataLoad turns a current cache into talkText and tasksText. If the cache is older than an
 * hour on its first call, it runs doPreDataLoad, which calls back into it, and the tries counter
 * stops a second round.
 */
package com.cyrovik.wecker.dataprovider.provider;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.api.services.tasks.model.Task;
import com.google.api.services.tasks.model.TaskList;
import com.cyrovik.wecker.R;
import com.cyrovik.wecker.Var;
import com.cyrovik.wecker.dataprovider.listener.DataLoadFinishedListener;
import com.cyrovik.wecker.helper.GoogleAPIHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TasksAPIProvider extends InternalDataProvider
{
	private boolean done = false;
	private boolean wasAvailable = false;
	/**
	 * Counts refresh attempts started by doLiveDataLoad, so a stale cache triggers at most one
	 * fetch per provider instance.
	 */
	private int tries = 0;
	private List<String> tasks = new ArrayList<>();
	/**
	 * Stays null until a current, non-empty cache has been read.
	 */
	private String talkText;
	private String tasksText;
	
	
	public TasksAPIProvider(ProviderData providerData,DataLoadFinishedListener loadFinished)
	{
		super(providerData, loadFinished);
	}
	
	
	@Override
	public boolean isDefaultActivated() {
		// Reads the account name from the app's default shared preferences, not from this
		// provider's prefixed settings; any non-empty name turns the provider on by default.
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		
		String account = sp.getString("googleAccountName", null);
		
		if(account != null && !account.isEmpty())
		{
			//Wenn Zugangsdaten angegeben wurden, per default einschalten
			return true;
		}
		else
		{
			return false;
		}
	}

	
	@Override
	public boolean canRead() {
		return true;
	}


	@Override
	public boolean canShow() {
		return true;
	}
	
	
	@Override
	public String getKey() {
		return "googleTasks";
	}


	@Override
	public String getCopyright() {
		return getString(R.string.tasksAPI);
	}


	@Override
	public boolean showCopyrightIfShowingIsDisabled() {
		return false;
	}


	@Override
	public String getTalkText() {
		return talkText;
	}


	@Override
	public String getDisplayName() {
		return getString(R.string.tasksAPI);
	}


	@Override
	public boolean wasDataAvailable() {
		return wasAvailable;
	}


	@Override
	public void doLiveDataLoad()
	{		
		// If a refresh starts below, this value is dropped; the nested call from doPreDataLoad
		// reads the set again.
		Set<String> dataSet = getStringSet("tasks", null);

		if(!isDataUpToDate() && tries == 0)
		{
			tries++;
			doPreDataLoad();
			return;
		}

		// Stale data is ignored even when present, so if no new stamp was written during the
		// refresh, no tasks are spoken.
		if(dataSet != null && !dataSet.isEmpty() && isDataUpToDate())
		{	
			tasksText = "";
			
			for (String note : dataSet) {
				
				// Each task is followed by ", ", so tasks A and B give "A, B, " in the set's
				// iteration order.
				tasksText += note+", ";
				
			}
			tasks.addAll(dataSet);
			wasAvailable = true;			
		}

		
		if(tasksText != null && !tasksText.isEmpty())
		{
			
			talkText = getString(R.string.tasksText)+": "+ tasksText;
		}

		done = true;
		// The listener may be null; then only done is set.
		if(loadFinished!=null)
			loadFinished.dataLoadFinished(this);		
	}


	@Override
	public void doPreDataLoad()
	{
		Set<String> taskListIds;
		// Stays true only while every fetch works; after a failure the stored tasks are kept.
		boolean fetched = true;
		GoogleAPIHelper helper = new GoogleAPIHelper(providerData.getContext());

		// With selectLists on, only the saved list ids are used; if none are saved, nothing is
		// fetched and an empty set is stored with a new stamp.
		if(getBoolean("selectLists", false))
			taskListIds = getStringSet("selectedListIds",null);
		else
		{
			taskListIds = new HashSet<>();
			List<TaskList> tasksLists = helper.getTasksLists();
			if(tasksLists != null)
			{
				putLong("lastListUpdate", System.currentTimeMillis());
				for (TaskList taskList : tasksLists) {
					taskListIds.add(taskList.getId());
				}
			}
			else
				fetched = false;
		}


		boolean dueToday = getBoolean("listOnlyTodayDue", false);
		int timeMax = getInt("dueTime", Var.DEFAULT_DUE_TIME);
		// -1 is passed when the only-due-today option is off; otherwise the dueTime setting is
		// used.
		if(!dueToday)
			timeMax = -1;


		// A set, so a title that appears in several lists is spoken once.
		Set<String> taskTitles = new HashSet<>();



		if(taskListIds != null) {
			for (String listId : taskListIds) {
				List<Task> tasksList = helper.getTasks(listId, timeMax);
				if (tasksList != null) {
					for (Task task : tasksList) {
						String title = task.getTitle();
						if (title != null && !title.isEmpty())
							taskTitles.add(title);
					}
				}
				else
					fetched = false;
			}
		}

		// The set and its stamp are written only when fetching worked, so a failed fetch leaves the
		// tasks stored before.
		if(fetched)
		{
			putLong("lastListUpdate", System.currentTimeMillis());
			putStringSet("tasks", taskTitles);
		}
		doLiveDataLoad();
	}


	@Override
	public boolean isReady() {
		return done;
	}


	@Override
	public Map<String, String> getKeyPairs() {
		Map<String, String> keyPairs = new HashMap<>();
		// tasksText is null until a current, non-empty cache has been read.
		keyPairs.put("tasksEnum", tasksText);
		return keyPairs;
	}


	@Override
	public Map<String, String> getKeyDescriptions() 
	{
		Map<String, String> descriptions = new HashMap<>();
		descriptions.put("tasksEnum", getString(R.string.tasksEnum));
		return descriptions;
	}


	@Override
	public boolean isDataUpToDate() {
		long lastUpdate = getLong("lastListUpdate", Var.DEFAULT_TIME);
		long timeSince = System.currentTimeMillis() - lastUpdate;
		// Data counts as current for under one hour: 1000*60*60 = 3,600,000 ms since
		// lastListUpdate.
		return timeSince < 1000*60*60;
	}
	
	
	public String[] getTasks()
	{
		// Returns the titles added by doLiveDataLoad as a new array.
		return tasks.toArray(new String[tasks.size()]);
	}
}
