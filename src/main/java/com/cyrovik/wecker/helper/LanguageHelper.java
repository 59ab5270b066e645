/*
 * Turns calendar values and the current clock into localized text for display and speech: month
 * and weekday names, written and spoken dates, spoken times of day, written times and ranges,
 * countdowns to a wake-up time, and relative future times. The strings come from app resources
 * through the given Context, mostly as format templates filled with numbers. Each time method
 * calls use24hFormat when it runs, so changing the "24h" preference affects all later results. The
 * methods reuse each other's building blocks: getMonth, getWeekday and convert24HourTo12Hour feed
 * the date and talk methods, and getFutureTime combines getWeekday, getDate and
 * getTimeOfDayWritten.
 */
package com.cyrovik.wecker.helper;

import android.content.Context;
import android.preference.PreferenceManager;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.text.format.DateFormat;
import android.text.format.DateUtils;

import com.cyrovik.wecker.R;

import java.util.Calendar;

public class LanguageHelper {
	
	/**
	 * Expects a Calendar.MONTH value, 0 for January to 11 for December; any other number gives an
	 * empty string rather than an exception.
	 */
	public static String getMonth(Context context, int month) {
		switch (month) {
		case Calendar.JANUARY:
			return context.getString(R.string.january);
		case Calendar.FEBRUARY:
			return context.getString(R.string.february);
		case Calendar.MARCH:
			return context.getString(R.string.march);
		case Calendar.APRIL:
			return context.getString(R.string.april);
		case Calendar.MAY:
			return context.getString(R.string.max);
		case Calendar.JUNE:
			return context.getString(R.string.juny);
		case Calendar.JULY:
			return context.getString(R.string.july);
		case Calendar.AUGUST:
			return context.getString(R.string.august);
		case Calendar.SEPTEMBER:
			return context.getString(R.string.september);
		case Calendar.OCTOBER:
			return context.getString(R.string.october);
		case Calendar.NOVEMBER:
			return context.getString(R.string.november);
		case Calendar.DECEMBER:
			return context.getString(R.string.december);
		default:
			return "";
		}
	}

	/**
	 * Expects a Calendar.DAY_OF_WEEK value, 1 for Sunday to 7 for Saturday; out-of-range numbers
	 * return an empty string.
	 */
	public static String getWeekday(Context context, int weekday) {
		switch (weekday) {
		case Calendar.SUNDAY:
			return context.getString(R.string.sunday);
		case Calendar.MONDAY:
			return context.getString(R.string.monday);
		case Calendar.TUESDAY:
			return context.getString(R.string.tuesday);
		case Calendar.WEDNESDAY:
			return context.getString(R.string.wednesday);
		case Calendar.THURSDAY:
			return context.getString(R.string.thursday);
		case Calendar.FRIDAY:
			return context.getString(R.string.friday);
		case Calendar.SATURDAY:
			return context.getString(R.string.saturday);
		default:
			return "";
		}
	}

	public static String getDateWritten(Context context) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		// The ordinal array is indexed by day of month minus one, so day 1 reads entry 0. The
		// array needs an entry for each day up to 31, or reading the 31st throws
		// ArrayIndexOutOfBoundsException.
		return context.getString(R.string.dateCurrentWrite, context.getResources()
				.getStringArray(R.array.ordinalNumberWritten)[calendar
				.get(Calendar.DAY_OF_MONTH) - 1], getMonth(context,
				calendar.get(Calendar.MONTH)), String.valueOf(calendar
				.get(Calendar.YEAR)));
	}

	public static String getDateTalk(Context context) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		String day = String.valueOf(calendar
				.get(Calendar.DAY_OF_MONTH));
		// Unlike getDateWritten, the day goes in as a plain number and the year is left out; the
		// template receives weekday, day and month in that order.
		return context.getString(R.string.dateCurrentTalk, getWeekday(context, calendar
				.get(Calendar.DAY_OF_WEEK)), day,
				getMonth(context, calendar.get(Calendar.MONTH)));

	}
	
	/**
	 * Builds a short spoken time by picking one of three templates (full hour, minute below 10,
	 * other minutes) and appending the am or pm word in 12-hour mode. For 14:05 in 12-hour mode
	 * the hour becomes 2 and the minute 5 takes the below-10 branch, so the result is
	 * timeOfDay0Minute(2, 5) followed by a space and the pm string.
	 */
	public static String getTimeOfDayTalkShort(Context context, Calendar time) {
		int hourOfDay = time.get(Calendar.HOUR_OF_DAY);
		int minute = time.get(Calendar.MINUTE);
		boolean is24hFormat = LanguageHelper.use24hFormat(context);
		if(!is24hFormat) {
			hourOfDay = convert24HourTo12Hour(hourOfDay);
		}
		// AM_PM is read from the Calendar, not from the converted hour, so 12:00 counts as pm and
		// 0:00 as am.
		boolean isPm = time.get(Calendar.AM_PM) == Calendar.PM;
		if(minute == 0 && is24hFormat) {
			//Full hour
			return context.getString(R.string.timeOfDayFullHour, hourOfDay);
		}
		if(minute == 0 && !isPm) {
			//Full hour am
			return context.getString(R.string.timeOfDayFullHour, hourOfDay)+ " " +context.getString(R.string.am);
		}
		if(minute == 0) {
			//Full hour pm
			return context.getString(R.string.timeOfDayFullHour, hourOfDay)+ " " +context.getString(R.string.pm);
		}
		// Minutes 1 to 9 get their own template.
		if(minute < 10) {
			if(is24hFormat) {
				return context.getString(R.string.timeOfDay0Minute,
						hourOfDay, minute);
			} else if(!isPm) {
				return context.getString(R.string.timeOfDay0Minute,
						hourOfDay, minute)+ " " +context.getString(R.string.am);
			} else {
				return context.getString(R.string.timeOfDay0Minute,
						hourOfDay, minute)+ " " +context.getString(R.string.pm);
			}
		}
		if(is24hFormat) {
			//normal minutes 24hours
			return context.getString(R.string.timeOfDayNormal, hourOfDay, minute);
		}
		if(!isPm) {
			//normal minutes am
			return context.getString(R.string.timeOfDayNormal, hourOfDay, minute)
					+ " " +context.getString(R.string.am);
		}
		//normal minutes pm
		return context.getString(R.string.timeOfDayNormal, hourOfDay, minute)
				+ " " +context.getString(R.string.pm);

	}

	/**
	 * Builds the longer spoken form using quarter, half and five-minute phrases. The quarter, half
	 * and five-minute branches always pass 12-hour numbers, even in 24-hour mode. The full-hour
	 * and odd-minute branches pass hour, which follows the user's format.
	 */
	public static String getTimeOfDayTalk(Context context, Calendar time) {
		int minutes = time.get(Calendar.MINUTE);
		int hourOfDay = time.get(Calendar.HOUR_OF_DAY);
		boolean is24hFormat = LanguageHelper.use24hFormat(context);
		int hour;
		if(!is24hFormat) {
			hour = convert24HourTo12Hour(hourOfDay);
		} else {
			hour = hourOfDay;
		}
		// The next hour wraps past midnight: at 23:45 it becomes 0, which convert24HourTo12Hour
		// turns into 12.
		int nextHourOfDay = hourOfDay + 1;
		if(nextHourOfDay >= 24) {
			nextHourOfDay = nextHourOfDay - 24;
		}
		int nextHour12 = convert24HourTo12Hour(nextHourOfDay);
		int thisHour12 = convert24HourTo12Hour(hourOfDay);
		String timeGiven;
		// For 13:40 in 12-hour mode, thisHour12 is 1 and nextHour12 is 2. Since 40 is above 30 and
		// a multiple of 5, timeOfDayMod5To gets (1, 2, 40, 20), and the pm word is appended below.
		if (minutes == 0) {
			//Full hour
			timeGiven = context.getString(R.string.timeOfDayFullHour, hour);
		} else if (minutes == 15) {
			//Fifteen past
			timeGiven = context.getString(R.string.timeOfDayQuarterPast,
					thisHour12);
		} else if (minutes == 30) {
			//30 past
			timeGiven = context.getString(R.string.timeOfDayHalfPast,
					thisHour12, nextHour12);
		} else if (minutes == 45) {
			//fifteen to
			timeGiven = context.getString(R.string.timeOfDayQuarterTo, nextHour12);
		} else if (minutes < 30 && minutes % 5 == 0) {
			//5,10,20,25 past
			timeGiven = context.getString(R.string.timeOfDayMod5Past, thisHour12, minutes);
		} else if (minutes < 30 && minutes % 5 != 0) {
			//x minutes past
			timeGiven = context.getString(R.string.timeOfDayPast, hour, thisHour12, minutes);
		} else if (minutes > 30 && minutes % 5 == 0) {
			//35,40,50,55 to
			timeGiven = context.getString(R.string.timeOfDayMod5To, thisHour12, nextHour12, minutes, 
					(60 - minutes));
		} else if (minutes > 30 && minutes % 5 != 0) {
			//x minutes to
			timeGiven = context.getString(R.string.timeOfDayTo, hour, nextHour12, minutes, 
					60 - minutes);
		} else {
			//Illegal time
			throw new IllegalArgumentException("Illegal time " + hour + ":" + minutes);
		}
		// Only 12-hour output gets the am/pm suffix, separated by a space.
		if(!is24hFormat) {
			timeGiven = timeGiven + " ";
			if(time.get(Calendar.AM_PM) == Calendar.AM) {
				timeGiven = timeGiven + context.getString(R.string.am);
			} else {
				timeGiven = timeGiven + context.getString(R.string.pm);
			}
		}
		return timeGiven;

	}
	
	public static String getTimeOfDayWritten(Context context, int hourOfDay,
			int minute) {
		return LanguageHelper.getTimeOfDayWritten(context, hourOfDay, minute,
				false);
	}

	/**
	 * shortText only matters in 24-hour mode, where it selects time24Short over time24; 12-hour
	 * output uses timeAm or timePm either way.
	 */
	private static String getTimeOfDayWritten(Context context, int hourOfDay,
			int minute, boolean shortText) {
		boolean is24Format = LanguageHelper.use24hFormat(context);
		// Only the hour and minute of a Calendar for now are changed, so the 12-hour branch can
		// read Calendar.HOUR and AM_PM for the requested time.
		Calendar prueftag = Calendar.getInstance();
		prueftag.set(Calendar.HOUR_OF_DAY, hourOfDay);
		prueftag.set(Calendar.MINUTE, minute);
		String time;
		if (is24Format && shortText) {
			time = context.getString(R.string.time24Short,
					intToString(hourOfDay), intToString(minute));
			
		} else if (is24Format) {
			time = context.getString(R.string.time24,
					intToString(hourOfDay), intToString(minute));
		} else {
			int hour = prueftag.get(Calendar.HOUR);
			// Calendar.HOUR runs 0 to 11, so midnight and noon both read 0 and are shown as 12.
			if (hour == 0) {
				hour = 12;
			}
			if (prueftag.get(Calendar.AM_PM) == Calendar.AM) {
				time = context.getString(R.string.timeAm,
						intToString(hour), intToString(minute));
			} else {
				time = context.getString(R.string.timePm,
						intToString(hour), intToString(minute));
			}
		}
		return time;
	}
	
	/**
	 * Pads one-digit numbers with a leading zero: 7 becomes "07", while 12 stays "12".
	 */
	private static String intToString(int i) {
		String string = String.valueOf(i);
		if(string.length() == 1) {
			string = "0" + string;
		}
		return string;
	}

	/**
	 * Both ends use the short written form, which in 24-hour mode is time24Short.
	 */
	public static String getTimeRange(Context context, int hourOfDayFrom,
			int minuteFrom, int hourOfDayTo, int minuteTo) {
		String von = getTimeOfDayWritten(context, hourOfDayFrom, minuteFrom,
				true);
		String to = getTimeOfDayWritten(context, hourOfDayTo, minuteTo,
				true);

		return context.getString(R.string.timeRange, von, to);

	}

	/**
	 * The app's own "24h" preference wins; the system 24-hour setting applies only when that
	 * preference was never stored.
	 */
	public static boolean use24hFormat(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("24h",
				DateFormat.is24HourFormat(context));
	}

	public static String getDateAndTime(Context context, Calendar calendar) {
		String date = getDate(context, calendar);
		String time = getTimeOfDayWritten(context,
				calendar.get(Calendar.HOUR_OF_DAY),
				calendar.get(Calendar.MINUTE));
		return date + " " + time;
	}

	/**
	 * Uses the same indexing rule as getDateWritten: DAY_OF_MONTH minus one selects the ordinal
	 * word.
	 */
	public static String getDate(Context context, Calendar calendar) {
		String day = context.getResources().getStringArray(
				R.array.ordinalNumberWritten)[calendar
				.get(Calendar.DAY_OF_MONTH) - 1];
		String month = getMonth(context,
				calendar.get(Calendar.MONTH));
		// Day ordinal, month name and year, separated by spaces.
		return day
				+ " " + month
				+ " "
				+ String.valueOf(calendar
						.get(Calendar.YEAR));
	}

	/**
	 * A custom kind returns the caller's name; unknown kinds return null.
	 */
	public static String getEventKindString(Context context, int kind, String name) {
		switch (kind) {
		case Event.TYPE_CUSTOM:
			return name;
		case Event.TYPE_ANNIVERSARY:
			return context.getResources().getString(R.string.jahrestag);
		case Event.TYPE_OTHER:
			return	context.getResources().getString(R.string.irgendetwas);
		case Event.TYPE_BIRTHDAY:
			return context.getResources().getString(R.string.birthday);
		}
		return null;
	}
	
	public static String getTimeDifference(Context context, long currentTime, 
			long wakeUpTime) {
		// One minute is added before splitting, and the integer divisions then round down. For a
		// wake-up 90 minutes 30 seconds away, the difference becomes 91 minutes 30 seconds, giving
		// 1 hour and 31 minutes and the wakeUpTimeHour template.
		long difference = wakeUpTime - currentTime + DateUtils.MINUTE_IN_MILLIS;
		long minutes = difference/1000/60 % 60;
		long hours = difference/1000/60/60 % 24;
		int days = (int) (difference/1000/60/60/24);
		int hourReal = (int) hours;
		int minuteReal = (int) minutes;
		
		// A day or more uses the template with days, hours and minutes; under a day uses hours and
		// minutes; under an hour uses minutes only.
		if(days != 0) {
			return context.getString(R.string.wakeUpTimeDays, days,
					hourReal, minuteReal);
		} else {
			if(hourReal != 0) {
				return context.getString(R.string.wakeUpTimeHour,
						hourReal, minuteReal);
			} else {
				return context.getString(R.string.wakeUpTimeMinutes,
						minuteReal);
			}
		}				
	}
	
	/**
	 * Days are counted from today, across the turn of the year. With today as day 100: day 101
	 * gives "tomorrow", days 102 to 105 give the weekday name, and day 106 or later gives the full
	 * date.
	 */
	public static String getFutureTime(Context context, Calendar nextTime) {
		Calendar today = Calendar.getInstance();
		today.setTimeInMillis(System.currentTimeMillis());
		String timeGiven;
		// Whole years are counted with the length of today's year. A next time earlier than today
		// gives a negative value and falls through to the full date.
		int days = nextTime.get(Calendar.DAY_OF_YEAR) - today.get(Calendar.DAY_OF_YEAR)
				+ (nextTime.get(Calendar.YEAR) - today.get(Calendar.YEAR)) * today.getActualMaximum(Calendar.DAY_OF_YEAR);
		if(days == 0) {
			timeGiven = context.getString(R.string.today);
		} else if(days == 1) {
			timeGiven = context.getString(R.string.tomorrow);
		} else if(days < 6 && days >= 0) {
			timeGiven = LanguageHelper.getWeekday(context, nextTime.get(Calendar.DAY_OF_WEEK));
		} else {
			timeGiven = LanguageHelper.getDate(context, nextTime);
		}
		String time = LanguageHelper.getTimeOfDayWritten(context, nextTime.get(Calendar.HOUR_OF_DAY),
				nextTime.get(Calendar.MINUTE));
		// The relative day text and the written time go into the futureText template.
		return context.getString(R.string.futureText, timeGiven, time);	
	}
	/**
	 * Maps 0 to 12 and 13 to 23 onto 1 to 11; 1 to 12 pass through unchanged, so noon stays 12.
	 */
	private static int convert24HourTo12Hour(int hour) {
		if(hour == 0) {
			return 12;
		} else if(hour >= 13) {
			return hour - 12;
		} else {
			return hour;
		}
	}
}
