/*
 * Splits alarms into an activated and a deactivated category by their active flag, and sorts each
 * category with TimeComparator. The superclass calls findCategory, sortAlarmsInCategory and
 * getDisplayNameForCategory to group the rows and label each category.
 */
package com.cyrovik.wecker.recyclerAdapter;

import com.cyrovik.wecker.R;
import com.cyrovik.wecker.activity.MainActivity;
import com.cyrovik.wecker.alarm.Alarm;
import com.cyrovik.wecker.alarm.Comparator.TimeComparator;

import java.util.Collections;
import java.util.List;

public class NextAlarmAdapter extends CategorySortAdapter {
    public static final int CATEGORY_ACTIVATED = 0;
    public static final int CATEGORY_DEACTIVATED = 1;

    public NextAlarmAdapter(List<Alarm> alarms, MainActivity activity) {
        super(alarms, activity);
    }

    @Override
    protected void sortAlarmsInCategory(List<Alarm> alarms) {
        Collections.sort(alarms, new TimeComparator());
    }

    @Override
    protected int findCategory(Alarm alarm) {
        // Toggling an alarm's switch moves it to the other category.
        return alarm.active ? CATEGORY_ACTIVATED : CATEGORY_DEACTIVATED;
    }

    @Override
    protected int getDisplayNameForCategory(int category) {
        switch (category){
            case CATEGORY_ACTIVATED: return R.string.activated;
            case CATEGORY_DEACTIVATED: return R.string.deactivated;
            // An unknown category gets the error label instead of throwing.
            default: return R.string.error;
        }
    }
}
