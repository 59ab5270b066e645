/*
 * Reads the device calendar's event instances from now until 23:59 today and turns them into one
 * spoken sentence and a list of CalendarEvent items. doLiveDataLoad does all the work: it checks
 * the read permission, builds the instances query, skips incomplete and repeated rows, and fills
 * talkText and eventList. Every path through it sets done and calls the listener. After that,
 * isReady, getTalkText, getEvents and getKeyPairs expose the results.
 */
package com.cyrovik.wecker.dataprovider.provider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;

import com.cyrovik.wecker.Log_;
import com.cyrovik.wecker.R;
import com.cyrovik.wecker.dataprovider.Duplicate;
import com.cyrovik.wecker.dataprovider.listener.DataLoadFinishedListener;
import com.cyrovik.wecker.helper.LanguageHelper;
import com.cyrovik.wecker.theme.CalendarEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Loads today's remaining calendar events
 */
public class CalendarProvider extends InternalDataProvider {

	private static final String TAG = "CalendarProvider";
	/**
	 * Kept apart from the inherited context but set from the same ProviderData, so both refer to
	 * one Context.
	 */
	private Context context;
	/**
	 * Filled by doLiveDataLoad with each accepted event; getEvents copies it out.
	 */
	private List<CalendarEvent> eventList;
	/**
	 * Becomes true once loading has ended, whether events were found, permission was missing or
	 * the query failed; isReady reports it.
	 */
	private boolean done = false;
	/**
	 * Holds either "" or the built sentence plus ". ", so getTalkText and getKeyPairs never hand
	 * out null from this provider.
	 */
	private String talkText = "";
	
	
	public CalendarProvider(final ProviderData providerData,DataLoadFinishedListener loadFinished)
	{
		super(providerData, loadFinished);
		context = providerData.getContext();
		eventList = new ArrayList<>();
	}
	

	@Override
	public String getTalkText() 
	{
		return talkText;
	}
	
	
	@Override
	public String getDisplayName() 
	{
		return  getString(R.string.calendar);
	}
	
	
	public CalendarEvent[] getEvents()
	{
		// Returns a new array on each call, so callers cannot change eventList through it.
		return eventList.toArray(new CalendarEvent[eventList.size()]);
	}

	@Override
	public void doLiveDataLoad() {
		// From API 23 reading the calendar needs a runtime grant; without it the load ends at once
		// with talkText empty and no events.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			int permissionCheck = context.checkSelfPermission(android.Manifest.permission.READ_CALENDAR);
			if(permissionCheck != PackageManager.PERMISSION_GRANTED)
			{
				done = true;
				loadFinished.dataLoadFinished(this);
				Log_.d(TAG, "No permission to read calendar",context);
				return;
			}
		}
		
		
		Log_.d(TAG,"FUNC Kalender",context);
		
		try
		{
			// The CalendarContract instances table used below exists only from API 14, so older
			// devices end the load with no data.
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			{
				done = true;
				loadFinished.dataLoadFinished(this);
				return;
			}
			
			// Only hour and minute are set, so seconds and milliseconds keep their current values;
			// at 08:15:42 the window ends at 23:59:42 today.
			Calendar endTime = Calendar.getInstance();
			endTime.set(Calendar.HOUR_OF_DAY, 23);
			endTime.set(Calendar.MINUTE, 59);
			
			Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();
			// Set start time to now
			ContentUris.appendId(builder, System.currentTimeMillis());
			// Set end time to the end of today
			ContentUris.appendId(builder, endTime.getTimeInMillis());
			
			ContentResolver cr = context.getContentResolver();
			
			// Column names of CalendarContract.Instances; the loop looks up each one by name with
			// getColumnIndex.
			final String[] INSTANCES_PROJECTION = { "event_id",
					"begin",
					"end",
					"title", 
					"allDay", 
			};
			
			
			//Welche Kalender?
			String selection = null;
			// A null set queries all calendars. A saved set becomes an OR of ids, e.g. {"1","3"}
			// gives "calendar_id = 1 OR calendar_id = 3 ". An empty set leaves selection "", and
			// the loop then skips every row.
			Set<String> calIds = getStringSet("Calendars", null);
			if(calIds != null)
			{
				selection = "";
				for (String calId : calIds) {
					
					if(!selection.isEmpty())
					{
						selection += "OR ";
					}
					selection += "calendar_id = "+calId +" ";
				}			
			}
			
			// Ascending start time makes both the spoken text and eventList follow the order of
			// the day.
			String sortOrder = "begin ASC";
			Uri uri = builder.build();
			Cursor cursor = cr.query(uri, INSTANCES_PROJECTION, selection, null, sortOrder);	
			Log_.d(TAG, "Uri: " + uri,context);
			Log_.d(TAG, "Selection: " + selection,context);
			Log_.d(TAG,"projection: " + Arrays.toString(INSTANCES_PROJECTION), context);
			
			// Throwing here sends control to the catch block, which logs the error; the load is
			// still marked done afterwards.
			if(cursor == null)
			{
				throw new Exception("cursor null");
			}
			
			// Holds the title and begin time of each event already taken, so a row repeating that
			// pair is not spoken or listed twice.
			List<Duplicate> dupleList = new ArrayList<>();
			
			Log_.d(TAG, "vor while", context);
			// The spoken text starts with an intro phrase; noEvent records whether anything was
			// appended after it.
			String speak = context.getString(R.string.calendarEventsNow);
			boolean noEvent = true;
			
			while (cursor.moveToNext()) 
			{

				// Calendars were configured, but none is selected
				if (calIds != null && (selection == null || selection.isEmpty()))
					continue;

				String title = null;
				boolean allDay;
				long eventID = 0;
				long beginTime = 0;


				// Rows missing an id, begin, end or title are skipped one by one instead of
				// failing the whole load.
				int eventIDPos = cursor.getColumnIndex("event_id");
				if(cursor.isNull(eventIDPos))
					continue;
				eventID = cursor.getLong(eventIDPos);

				Calendar timeEventStart = Calendar.getInstance();

				int beginPos = cursor.getColumnIndex("begin");
				if(cursor.isNull(beginPos))
					continue;
				beginTime = cursor.getLong(beginPos);
				timeEventStart.setTimeInMillis(beginTime);

				Calendar timeEventEnd = Calendar.getInstance();

				int endPos = cursor.getColumnIndex("end");
				if(cursor.isNull(endPos))
					continue;
				timeEventEnd.setTimeInMillis(cursor.getLong(endPos));

				int titlePos = cursor.getColumnIndex("title");
				if(cursor.isNull(titlePos))
					continue;
				title = cursor.getString(titlePos);
				if(title == null)
					continue;

				int allDayPos = cursor.getColumnIndex("allDay");
				// Any positive value counts as all-day; zero means a timed event.
				allDay = isAllDay(cursor.getInt(allDayPos));


				Duplicate duple = new Duplicate(title, beginTime);
				
				// The window can return instances that began before now and are still running;
				// those are dropped unless they are all-day events, which count for the whole day.
				if (((beginTime > System.currentTimeMillis()) || allDay) && !dupleList.contains(duple))
				{
					Log_.d(TAG, "Event ID " + eventID +": " + title + " (" + timeEventStart + ")name", context);
					if(allDay)
					{
						// All-day events are spoken with a marker word before the title and stored
						// with the title alone.
						speak += " "+ context.getString(R.string.fulltime)+" " + title;
						eventList.add(new CalendarEvent(title));
					}
					else
					{
						// Timed events store start and end hour and minute; their spoken part is
						// the title, the spoken start time and a trailing comma.
						eventList.add(new CalendarEvent(title, timeEventStart.get(Calendar.HOUR_OF_DAY), timeEventStart.get(Calendar.MINUTE), timeEventEnd.get(Calendar.HOUR_OF_DAY), timeEventEnd.get(Calendar.MINUTE)));
						String timeOfDayTalk = LanguageHelper.getTimeOfDayTalkShort(context, timeEventStart);
						speak += title + context.getString(R.string.calendarEventAt, "", timeOfDayTalk) + ", ";
					}

					dupleList.add(duple);
					noEvent = false;
				}
			}
			Log_.d(TAG, "cursor.close", context);
			cursor.close();
			// The closing ". " is added only when at least one event was accepted; otherwise the
			// intro phrase is not spoken at all.
			if(!noEvent)
			{
				talkText = speak +". ";
			}
			else{
				talkText = "";
			}
			Log_.d(TAG, "Kalender: "+speak,context);
		}
		catch (Exception e) 
		{
			// Any failure, including a null cursor, leaves talkText as it was, and the code below
			// still reports the load as finished.
			Log_.e(e, context);
			e.printStackTrace();
		}
		
		done = true;
		loadFinished.dataLoadFinished(this);
	}
	
	
	
	private boolean isAllDay(int allDayValue)
	{
		Log_.d(TAG,"FUNC convert",context);
		
		if(allDayValue > 0)
			return true;
		else
			return false;
	}


	@Override
	public boolean isReady() 
	{
		return done;
	}


	@Override
	public Map<String, String> getKeyPairs() 
	{
		Map<String, String> dataMap = new HashMap<>();
		// The spoken calendar text is offered under the key "calendar", the same value getTalkText
		// returns.
		dataMap.put("calendar", talkText);
		
		return dataMap;
	}


	@Override
	public Map<String, String> getKeyDescriptions()
	{
		return null;
	}


	@Override
	public String getKey() {
		return "calendar";
	}


	@Override
	public boolean isDefaultActivated()
	{
		return true;
	}


	@Override
	public boolean showCopyrightIfShowingIsDisabled()
	{
		return false;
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
	public void doPreDataLoad() {
	}


	@Override
	public boolean wasDataAvailable()
	{
		return true;
	}


	@Override
	public boolean isDataUpToDate() 
	{
		return true;
	}


	@Override
	public String getCopyright() {
		return null;
	}
}
