/*
 * Groups alarms by their set weekdays and orders alarms inside each group by time.
 * CategorySortAdapter calls findCategory to give each alarm a group number, sorts by that number,
 * inserts header rows and passes each group's alarms to sortAlarmsInCategory.
 * getDisplayNameForCategory then maps a group number to the header string.
 */
package com.cyrovik.wecker.recyclerAdapter;

import com.cyrovik.wecker.R;
import com.cyrovik.wecker.activity.MainActivity;
import com.cyrovik.wecker.alarm.Alarm;

import java.util.List;

public class DaySortAdapter extends CategorySortAdapter {
    public static final int TYPE_CATEGORIE = 10;
    /**
     * Groups are sorted by ascending number, so headers appear as every weekday, weekend, all
     * days, Monday through Sunday, then mixed last at 10.
     */
    private final int CATEGORY_EVERY_WEEKDAY = 0,
    CATEGORY_WEEKEND = 1,
    CATEGORY_ALL_DAYS = 2,
    CATEGORY_OTHER = 10, // gemischt (mixed)
    CATEGORY_MONDAY = 3,
    CATEGORY_TUESDAY = 4,
    CATEGORY_WEDNESDAY = 5,
    CATEGORY_THURSDAY = 6,
    CATEGORY_FRIDAY = 7,
    CATEGORY_SATURDAY = 8,
    CATEGORY_SUNDAY = 9;
    public DaySortAdapter(List<Alarm> alarms, MainActivity activity) {
        super(alarms, activity);
    }

    @Override
    protected void sortAlarmsInCategory(List<Alarm> alarms) {
        // This orders by hour only, leaving alarms within the same hour in any minute order for
        // sortMinutes to fix.
        quickSort(alarms, 0, alarms.size()-1);
        // Now sort alarms according to their minutes in the same hour
        this.sortMinutes(alarms);
    }
    /**
     * Same partition scheme as CategorySortAdapter.quickSort but keyed on hour, and not stable; an
     * empty list returns early.
     */
    public static void quickSort(List<Alarm> arr, int start, int end){

        if(arr == null || arr.isEmpty()){
            return;
        }

        int i = start, j = end;
        Alarm tmp;
        Alarm pivot = arr.get((start+end)/2);

        /* partition */
        while (i <= j) {
            while (arr.get(i).hour < pivot.hour)
                i++;
            while (pivot.hour < arr.get(j).hour)
                j--;
            if (i <= j) {
                tmp = arr.get(i);
                arr.set(i, arr.get(j));
                arr.set(j, tmp);
                i++;
                j--;
            }
        }

        /* recursion */
        if (start < j)
            quickSort(arr, start, j);
        if (i < end)
            quickSort(arr, i, end);
    }

    /**
     * Relies on the hour sort having made equal hours adjacent. When an alarm shares its
     * predecessor's hour but has a smaller minute, the two swap and the pass restarts from the
     * start; it ends once a pass finds no such pair. Example: 7:30 then 7:10 become 7:10, 7:30.
     */
    private void sortMinutes(List<Alarm> list){
        int lastHr = -1;
        int lastMin = -1;
        for(int i=0; i< list.size(); i++){
            Alarm alarm = list.get(i);
            if(lastHr == alarm.hour && lastMin > alarm.minute) {
                list.set(i, list.get(i - 1));
                list.set(i-1, alarm);
                sortMinutes(list);
            }
            lastHr = alarm.hour;
            lastMin = alarm.minute;
        }
    }
    @Override
    protected int findCategory(Alarm a) {
        if(a == null) {
            return -1;
        }else if (a.monday && a.tuesday && a.wednesday && a.thursday && a.friday && a.saturday && a.sunday) {
            return CATEGORY_ALL_DAYS;
        } else if (a.monday && a.tuesday && a.wednesday && a.thursday && a.friday && !a.sunday) {
            return CATEGORY_EVERY_WEEKDAY;
        } else if (a.saturday && a.sunday) {
            return CATEGORY_WEEKEND;
        } else if (a.monday && !a.tuesday && !a.wednesday && !a.thursday && !a.friday && !a.saturday && !a.sunday) {
            return CATEGORY_MONDAY;
        } else if (!a.monday && a.tuesday && !a.wednesday && !a.thursday && !a.friday && !a.saturday && !a.sunday) {
            return CATEGORY_TUESDAY;
        } else if (!a.monday && !a.tuesday && a.wednesday && !a.thursday && !a.friday && !a.saturday && !a.sunday) {
            return CATEGORY_WEDNESDAY;
        } else if (!a.monday && !a.tuesday && !a.wednesday && a.thursday && !a.friday && !a.saturday && !a.sunday) {
            return CATEGORY_THURSDAY;
        } else if (!a.monday && !a.tuesday && !a.wednesday && !a.thursday && a.friday && !a.saturday && !a.sunday) {
            return CATEGORY_FRIDAY;
        } else if (!a.monday && !a.tuesday && !a.wednesday && !a.thursday && !a.friday && a.saturday && !a.sunday) {
            return CATEGORY_SATURDAY;
        } else if (!a.monday && !a.tuesday && !a.wednesday && !a.thursday && !a.friday && !a.saturday && a.sunday) {
            return CATEGORY_SUNDAY;
        } else {
            return CATEGORY_OTHER;
        }
    }


    @Override
    protected int getDisplayNameForCategory(int cat) {
        switch (cat) {
            case CATEGORY_EVERY_WEEKDAY:  return R.string.werktags;
            case CATEGORY_WEEKEND: return R.string.wochenende;
            case CATEGORY_ALL_DAYS: return R.string.taeglich;
            case CATEGORY_MONDAY:  return R.string.monday;
            case CATEGORY_TUESDAY:  return R.string.tuesday;
            case CATEGORY_WEDNESDAY:  return R.string.wednesday;
            case CATEGORY_THURSDAY:  return R.string.thursday;
            case CATEGORY_FRIDAY:  return R.string.friday;
            case CATEGORY_SATURDAY:  return R.string.saturday;
            case CATEGORY_SUNDAY:  return R.string.sunday;
            case CATEGORY_OTHER:  return R.string.gemischt;
            // Any number findCategory does not produce for an alarm, including -1 for null, maps
            // to the error string.
            default: return R.string.error;
        }
    }
}
