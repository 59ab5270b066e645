/*
 * Groups alarms into seven time-of-day buckets by their hour and orders the alarms inside a bucket
 * by hour and minute, filling hook methods of CategorySortAdapter. sortAlarmsInCategory first runs
 * quickSort, which compares hours only and so leaves alarms of the same hour next to each other
 * but in any minute order; sortMinutes then repairs the minute order within each run of equal
 * hours. findCategory maps an alarm to a bucket constant and getDisplayNameForCategory maps that
 * constant to a string resource id, so both must agree on the constants below.
 */
package com.cyrovik.wecker.recyclerAdapter;

import com.cyrovik.wecker.R;
import com.cyrovik.wecker.activity.MainActivity;
import com.cyrovik.wecker.alarm.Alarm;

import java.util.List;

public class TimeSortAdapter extends CategorySortAdapter {

    /**
     * Bucket ids returned by findCategory; the trailing ranges give the start hour inclusive and
     * the end hour exclusive, matching the checks there. The two night buckets get the same
     * display name.
     */
    public static final int CATEGORY_NIGHT_MORNING = 0; //0-4
    public static final int CATEGORY_IN_THE_MORNING = 1; //4-8
    public static final int CATEGORY_ANTE_MERIDIEM = 2; //8-12
    public static final int CATEGORY_NOON = 3; //12-15
    public static final int CATEGORY_AFTERNOON = 4; //15-18
    public static final int CATEGORY_EVENING = 5; //18-23
    public static final int CATEGORY_NIGHT_EVENING = 6; //23-0


    public TimeSortAdapter(List<Alarm> alarms, MainActivity activity) {
        super(alarms, activity);
    }

    @Override
    protected void sortAlarmsInCategory(List<Alarm> alarms) {
        // An empty list passes higherIndex -1, which quickSort turns away through its isEmpty
        // check.
        quickSort(alarms, 0, alarms.size() - 1);
        sortMinutes(alarms);
    }

    /**
     * Moves an alarm one step left when it shares the previous alarm's hour but has a smaller
     * minute, then restarts the whole pass by recursion, so the recursion depth grows with the
     * number of swaps. It depends on quickSort having placed equal hours next to each other; for
     * example 7:30, 7:10 becomes 7:10, 7:30.
     */
    private void sortMinutes(List<Alarm> alarms) {
        int previousHour = -1;
        int previousMinute = -1;
        for(int i = 0; i < alarms.size(); i++) {
            Alarm alarm = alarms.get(i);
            if(previousHour == alarm.hour) {
                //same hour, but the previous alarm has a later minute: swap and start over
                if(previousMinute > alarm.minute) {
                    alarms.set(i, alarms.get(i - 1));
                    alarms.set(i - 1, alarm);
                    sortMinutes(alarms);
                }
            }
            previousHour = alarm.hour;
            previousMinute = alarm.minute;
        }
    }

    @Override
    protected int findCategory(Alarm alarm) {
        // Null gets -1, which getDisplayNameForCategory sends to its default error string.
        if(alarm == null) {
            //is not valid
            return -1;
        }
        int hour = alarm.hour;
        if(hour >= 0 && hour < 4) {
            return CATEGORY_NIGHT_MORNING;
        } else if(hour >= 4 && hour < 8) {
            return CATEGORY_IN_THE_MORNING;
        } else if(hour >= 8 && hour < 12) {
            return CATEGORY_ANTE_MERIDIEM;
        } else if(hour >= 12 && hour < 15) {
            return CATEGORY_NOON;
        } else if(hour >= 15 && hour < 18) {
            return CATEGORY_AFTERNOON;
        } else if(hour >= 18 && hour < 23) {
            return CATEGORY_EVENING;
        } else {
            // Reached for hour 23 and also for any hour outside 0 to 23, such as 24 or -1.
            return CATEGORY_NIGHT_EVENING;
        }
    }

    /**
     * Sorts the inclusive index range by hour only, around a middle-element pivot, so equal hours
     * can end up in any order. Example: hours 9, 3, 7, 1, 5 with bounds 0 and 4 take the pivot at
     * index 2 (hour 7), partition to 5, 3, 1, 7, 9 with i=3 and j=2, then recurse on indices 0 to
     * 2 and 3 to 4.
     */
    public static void quickSort(List<Alarm> array, int lowerIndex, int higherIndex) {
        if (array == null || array.isEmpty()) {
            return;
        }

        int i = lowerIndex;
        int j = higherIndex;
        // calculate pivot number, I am taking pivot as middle index number
        Alarm pivot = array.get((lowerIndex + higherIndex) / 2);
        // Divide into two arrays
        while (i <= j) {
            while (array.get(i).hour < pivot.hour) {
                i++;
            }

            while (pivot.hour < array.get(j).hour) {
                j--;
            }

            if (i <= j) {
                Alarm temp = array.get(i);
                array.set(i, array.get(j));
                array.set(j, temp);
                //move index to next position on both sides
                i++;
                j--;
            }
        }

        // call quickSort() method recursively
        if (lowerIndex < j) {
            quickSort(array, lowerIndex, j);
        }

        if (i < higherIndex) {
            quickSort(array, i, higherIndex);
        }
    }

    @Override
    protected int getDisplayNameForCategory(int category) {
        // Returns a string resource id, not text; unknown categories, including -1 from
        // findCategory, map to R.string.error.
        switch(category) {
            case CATEGORY_NIGHT_MORNING:
            case CATEGORY_NIGHT_EVENING:
                return R.string.nachts;
            case CATEGORY_IN_THE_MORNING:
                return R.string.morgens;
            case CATEGORY_ANTE_MERIDIEM:
                return R.string.antemeridian;
            case CATEGORY_NOON:
                return R.string.mittags;
            case CATEGORY_AFTERNOON:
                return R.string.afternoon;
            case CATEGORY_EVENING:
                return R.string.abends;
            default:
                return R.string.error;
        }
    }

}
