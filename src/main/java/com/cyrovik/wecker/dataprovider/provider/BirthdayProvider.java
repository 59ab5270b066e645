/*
 * Finds contact events, birthdays and other kinds, whose day and month match today, and builds a
 * spoken announcement and display lists from them. doLiveDataLoad checks the READ_CONTACTS
 * permission on Android M and later and queries event rows from the contacts data table. It
 * converts each free-form start date with convertStringDate and passes today's matches to
 * eventToday, which extends the speech text, the key-pair map and the parallel name, type and
 * label lists. done is set and the listener notified on every path of doLiveDataLoad, the missing
 * permission included. doPreDataLoad does nothing and isDataUpToDate is always true, so all work
 * happens in the live load.
 */
package com.cyrovik.wecker.dataprovider.provider;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Event;

import com.cyrovik.wecker.Log_;
import com.cyrovik.wecker.R;
import com.cyrovik.wecker.dataprovider.listener.DataLoadFinishedListener;
import com.cyrovik.wecker.helper.LanguageHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BirthdayProvider extends InternalDataProvider
{
	private static final String TAG = "BirthdayProvider";

    /**
     * Comma-separated event kinds and names that eventToday builds up; they are exposed through
     * speakMap under "events" and "eventPersons".
     */
    private String eventsText;
    private String persons;
    /**
     * Holds "eventFull", "events" and "eventPersons"; it stays empty when no event falls on today.
     */
    private Map<String,String> speakMap;

    private boolean done=false;
    private Context context;
    /**
     * Null until the first match, so getTalkText returns null on a day without events.
     */
    private String speak;
    private boolean ownerBirthday=false;

    /**
     * eventPersons, events and labels are parallel: the same index describes the same event of a
     * contact other than the device owner.
     */
    private List<String> eventPersons=new ArrayList<>();
    private List<Integer> events=new ArrayList<>();

    private List<String> labels=new ArrayList<>();
    /**
     * Names already announced today; a person with two events today is announced only for the
     * first row the cursor returns.
     */
    private List<String> birthdays;

    public BirthdayProvider(ProviderData providerData, DataLoadFinishedListener listener)
	{
		super(providerData,listener);

        this.context=providerData.getContext();
        birthdays=new ArrayList<>();

        speakMap=new HashMap<>();
    }
	
	
	@Override
	public String getKey()
	{
		return "birthdays";
	}

	@Override
	public boolean isDefaultActivated()
	{
		return true;
	}

	@Override
	public boolean canShow()
	{
		return true;
	}

	@Override
	public boolean canRead()
	{
		return true;
	}
	

	@Override
	public String getTalkText()
	{
		return speak; 
	}


	@Override
	public boolean showCopyrightIfShowingIsDisabled()
	{
		return false;
	}

	@Override
	public String getCopyright()
	{
		return null;
	}


	@Override
	public boolean wasDataAvailable()
	{
		return true;
	}
    
    @Override
    public String getDisplayName()
    {
        return context.getString(R.string.birthday);
    }

    @Override
    public boolean isReady()
    {
        return done;
    }

    @Override
	public void doPreDataLoad()
	{
    }

    @Override
	public void doLiveDataLoad()
	{
        //Ohne Kontakt-Berechtigung werden keine Ereignisse gelesen
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            // checkSelfPermission exists only from API 23; before that, permissions are granted at
            // install time.
            int permissionCheck = context.checkSelfPermission(android.Manifest.permission.READ_CONTACTS);

            if(permissionCheck != PackageManager.PERMISSION_GRANTED)
            {
                // done and the listener are set here too, so callers are not left waiting when the
                // permission is missing.
                done=true;
                loadFinished.dataLoadFinished(this);
                return;
            }
        }

		Log_.d(TAG, "FUNC Geburtstag",context);
		    			    			    	
		ContentResolver cr = context.getContentResolver();


		String[] projection=new String[]{
				Event.DISPLAY_NAME,
				Event.START_DATE,
                Event.TYPE,
                Event.LABEL
		};

		// The selection keeps only event rows by comparing the MIME type; with no sort order
		// given, rows come in the order the provider returns them.
		Cursor cursor=cr.query(ContactsContract.Data.CONTENT_URI,
                projection,
                ContactsContract.Data.MIMETYPE +" = \"" + Event.CONTENT_ITEM_TYPE + "\"",
				null,
                null);
		
		if(cursor != null)
		{
			while(cursor.moveToNext())
			{
				long date = convertStringDate(cursor.getString(cursor.getColumnIndex(Event.START_DATE)));
				// 0 is an unknown or unreadable date, not the 1st of January.
				if(date == 0) continue;

				String name = cursor.getString(cursor.getColumnIndex(Event.DISPLAY_NAME));
                if(name == null) continue;

                int type = cursor.getInt(cursor.getColumnIndex(Event.TYPE));

                String label = cursor.getString(cursor.getColumnIndex(Event.LABEL));
				
				// Only day and month are compared and the year is ignored, so a start date of
				// 1989-12-06 matches every 6 December.
				Calendar displayDate=Calendar.getInstance();
				Calendar now=Calendar.getInstance();
				
				displayDate.setTimeInMillis(date);
				now.setTimeInMillis(System.currentTimeMillis());
				
				if(displayDate.get(Calendar.DATE) == (now.get(Calendar.DATE))
                    && displayDate.get(Calendar.MONTH)==now.get(Calendar.MONTH))
				{
					eventToday(name,type,label);
				}
			}
			cursor.close();
		}
        done=true;
        loadFinished.dataLoadFinished(this);
	}
	
	/**
	 * Erstellt automatisch eine Ansage für den Geburtstag und erhöht das persons string
	 * @param name Name der Person
	 * @param eventType Art des Ereignisses
     * @param eventLabel Bezeichnung des Ereignisses
	 */
	private void eventToday(String name,int eventType,String eventLabel)
	{
        if(birthdays.contains(name))
        {
            return;
        }
        birthdays.add(name);

        boolean isOwnerEvent=false;

        // The literal name "DeviceOwner" marks the phone owner, who gets a congratulation instead
        // of an announcement naming the person.
        if(name.equals("DeviceOwner"))
        {
            isOwnerEvent = true;
        }

		String eventText = LanguageHelper.getEventKindString(context,eventType,eventLabel);
        String entryText="";

        if(isOwnerEvent)
        {
            entryText += context.getString(R.string.herzlichenGluckwunsch, eventText);

        }
        else
        {
            entryText += context.getString(R.string.geburtstagAnsage, name, eventText);

        }

		// Entries are joined with a single space: announcements "A" and "B" give "A B".
		speak = speak == null ? entryText : speak + " " + entryText;
		speakMap.put("eventFull", speak);
		
		// The first name is added without a separator and every later name after ", ", giving
		// "name1, name2".
		if(persons == null)
		{
			persons="";
		}
		else
		{
			persons+=", ";
		}
		persons+=name;
		
		if(eventsText == null)
		{
			eventsText="";
		}
		else
		{
			eventsText+=", ";
		}
		eventsText+=eventText;
		
		speakMap.put("events",eventsText);
        speakMap.put("eventPersons",persons);

        // Owner events never enter the parallel lists; only an owner birthday sets the flag, and
        // other owner events appear only in the text.
        if(isOwnerEvent)
        {
            if(eventType == Event.TYPE_BIRTHDAY)//Geburtstag
            {
                ownerBirthday=true;
            }
        }
        else
        {
            events.add(eventType);
            eventPersons.add(name);
            labels.add(eventLabel);
        }

	}
	public boolean hasOwnerBirthday()
	{
		return ownerBirthday;
	}

    public String[] getNames()
    {
        // Returns a new array in list order, matching getEvents and getLabels index by index.
        return eventPersons.toArray(new String[eventPersons.size()]);
    }

    public Integer[] getEvents()
    {
        return events.toArray(new Integer[events.size()]);
    }

    public String[] getLabels()
    {
        return labels.toArray(new String[labels.size()]);
    }

	
	/**
	 * 	Converts a String date from the Birthday API in a long
	 * @param date date string from birthday API
	 * @return date as long
	 */
	private long convertStringDate(String date)
	{
		// 0 means "no usable date", and doLiveDataLoad skips such rows; each failure below also
		// ends in 0.
		if(date==null) return 0;
		int day=-1;
		int month=-1;
		int year=-1;
		
		try
		{
            // Formats are tried top to bottom, and the first matching branch decides how the
            // string is cut.
            if(
                    date.startsWith("0000-01-00T00:00") ||
                    date.startsWith("19630000")
                    )
            {
                //Datum steht nicht fest
                return 0;
            }
            else if(date.startsWith("--"))
            {
                //Format --12-06 (ohne Jahr)
                month=Integer.valueOf(date.substring(2, 4));
                day=Integer.valueOf(date.substring(5, 7));
            }
            else if(Character.isDigit(date.charAt(0)) && date.charAt(2) == '.' && date.length() < 6)
            {
                //Format 09.09
                day=Integer.valueOf(date.substring(0, 2));
                month=Integer.valueOf(date.substring(3,5))+1;
            }
            else if(Character.isDigit(date.charAt(0)) && isNumber(0, date.length()-1,date))
            {
                //Ansi time
                year=Integer.valueOf(date.substring(0,4));
                month=Integer.valueOf(date.substring(4, 6));
                day=Integer.valueOf(date.substring(6, 8));
            }
            else  if(Character.isDigit(date.charAt(0)) && Character.isDigit(date.charAt(2)) && !Character.isDigit(date.charAt(4)))
            {
                //Format 1989-12-06 oder 1989-1-06
				year=Integer.valueOf(date.substring(0,4));
                // "1989-12-06" gives month 12 and day 6; "1989-1-06" has a non-digit at index 6
                // and gives month 1 and day 6.
                if(Character.isDigit(date.charAt(6)))
                {
                    month=Integer.valueOf(date.substring(5, 7));
                    day=Integer.valueOf(date.substring(8, 10));
                }
                else
                {
                    month=Integer.valueOf(date.substring(5, 6));
                    day=Integer.valueOf(date.substring(7, 9));
                }
            }
            else if((isNumber(0, 1, date) && !isNumber(2, 2, date) && isNumber(3, 3,date)) ||
                    (isNumber(0, 0, date) && !isNumber(1, 1, date) && isNumber(2,2, date)))
            {
                //Format 1.12 or 01.1.2; sep is where the day ends
                int sep = isNumber(0, 1, date) ? 2 : 1;
                day=Integer.valueOf(date.substring(0, sep));
                if(Character.isDigit(date.charAt(sep + 2)))
                {
                    month=Integer.valueOf(date.substring(sep + 1, sep + 3));
                }
                else
                {
                    month=Integer.valueOf(date.substring(sep + 1, sep + 2));
                }
            }
            else if(!Character.isDigit(date.charAt(0)) && !Character.isDigit(date.charAt(1)) && !Character.isDigit(date.charAt(2)) && !Character.isDigit(date.charAt(3)) && Character.isDigit(date.charAt(4)) )
            {
                //Jänner 01
                month=getMonthByString(date.substring(0,4));

                if(Character.isDigit(date.charAt(5)))
                {
                    day=Integer.valueOf(date.substring(4, 6));
                }
                else
                {
                    day=Integer.valueOf(date.substring(4, 5));
                }
            }
            else if(Character.isDigit(date.charAt(0)) && !isNumber(3,4,date))
            {
                //Format 01 Jänner
                if(Character.isDigit(date.charAt(1)))
                {
                    // "01 Jan" gives day 1 and month 1; "1 Jan" has no second digit, so the month
                    // word starts one position earlier.
                    day=Integer.valueOf(date.substring(0,2));
                    month=getMonthByString(date.substring(3,6));
                }
                else
                {
                    day=Integer.valueOf(date.substring(0,1));
                    month=getMonthByString(date.substring(2,5));
                }
            }
            else
            {
                throw new Exception("Unbekanntes Format (date)");
            }
			    			    	
			Calendar cal=Calendar.getInstance();
			
			// The check rejects out-of-range values; the Calendar below is otherwise lenient and
			// would roll them into other months.
			if(day < 1 || day > 31 || month < 1 || month > 12)
			{
				throw new Exception("Unbekanntes Format(date)");
			}
			
			// The Calendar starts from now, so the time of day and the current year remain unless
			// a year of 1970 or later was parsed; the caller compares only day and month.
			cal.set( Calendar.DATE, day);
			cal.set( Calendar.MONTH, month-1);

            if(year >= 1970)
    		{
    			cal.set( Calendar.YEAR, year);
    		}
				
			return cal.getTimeInMillis();
		}
		catch(Throwable e)
		{
			Log_.d(TAG, "Fehler Format(Kalender)+" + day + "." + month + "."
                    + year + ";" + date, context);
			Log_.e(e,context);
			if(e.getMessage().equals("Unbekannter Monat"))
			{				
			}

			return 0;
		}
	}
	
	private int getMonthByString(String monthStr) throws Exception
	{
        // Matching is by lowercase prefix and accepts English and German spellings, so "Okt" and
        // "October" both give 10; any other word throws.
        monthStr=monthStr.toLowerCase();
		if(monthStr.startsWith("jan"))
		{
			return 1;
		}
		else if(monthStr.startsWith("feb"))
		{
			return 2;
		}
		else if(monthStr.startsWith("mar"))
		{
			return 3;
		}
		else if(monthStr.startsWith("apr") )
		{
			return 4;
		}
		else if(monthStr.startsWith("may") || monthStr.startsWith("mai"))
		{
			return 5;
		}
		else if(monthStr.startsWith("jun"))
		{
			return 6;
	    }
		else if(monthStr.startsWith("jul"))
		{
			return 7;
		}
		else if(monthStr.startsWith("aug"))
		{
			return 8;
		}
		else if(monthStr.startsWith("sep") )
		{
			return 9;
		}
		else if(monthStr.startsWith("oct") || monthStr.startsWith("okt"))
		{
			return 10;
		}
		else if(monthStr.startsWith("nov"))
		{
			return 11;
		}
		else if(monthStr.startsWith("dec") || monthStr.startsWith("dez"))
		{
			return 12;
		}
		else
		{
		
			throw new Exception("Unbekannter Monat");
		}
		
	}
	
	/**
	 * Checks that every character from index from to index to, both inclusive, is a digit:
	 * isNumber(0, 1, "12.05") is true.
	 */
	private boolean isNumber(int from,int to,String text)
	{
		if(to > text.length())
		{
			return false;
		}
		
		for(int i=from;i <= to;i++)
		{
			if(!Character.isDigit(text.charAt(i)))
			{
				return false;
			}
		}
		
		return true;
	}

	@Override
	public Map<String, String> getKeyPairs()
	{
		// Returns the live map that eventToday fills, not a copy.
		return speakMap;
	}

	@Override
	public Map<String, String> getKeyDescriptions()
	{
			return null;
	}

	@Override
	public boolean isDataUpToDate()
	{
		// Nothing is cached between loads, so there is no stale state to check.
		return true;
	}
}
