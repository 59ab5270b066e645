package com.cyrovik.wecker.recyclerAdapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.StringRes;

import com.cyrovik.wecker.Log_;
import com.cyrovik.wecker.R;
import com.cyrovik.wecker.activity.MainActivity;
import com.cyrovik.wecker.alarm.Alarm;

import java.util.ArrayList;
import java.util.List;

/**
 * Abstract class
 * Create a RecyclerAdapter ordered by categories<br>
 * This class takes care of sorting
 * findCategory, getDisplayNameForCategory and sortAlarmsInCategory must be implemented
 */
public abstract class CategorySortAdapter extends MainAlarmAdapter {
    private static final String TAG = "CategorySortAdapter";

    // View type of the category header rows
    protected static final int TYPE_CATEGORIE = 11;

    public CategorySortAdapter(List<Alarm> alarms, MainActivity activity) {
        super(alarms, activity);
    }

    @Override
    protected void initView(ViewHolder holder, int position) {
        // A header row shows the category of the alarm directly below it, at position+1; headers
        // are only labelled when there is more than one row.
        if(!isPositionAlarm(position) && this.getItemCount()>1){
            TextView tv = (TextView) holder.ll.findViewById(R.id.textView32);
            tv.setText(getDisplayNameForCategory(findCategory(getAlarmFromPosition(position+1))));
        }
    }

    @Override
    protected View createView(ViewGroup parent, int viewType) {
        View view = null;
        // Only header rows are inflated here; any other view type gets null.
        if(viewType == TYPE_CATEGORIE) {

            LayoutInflater li = LayoutInflater.from(this.activity);
            view = li.inflate(R.layout.cat_layout, null, false);

        }
        return view;
    }

    /**
     * Translate the given int into its string reference
     * @param cat The number associated with a String
     * @return the R.string.x String/Category
     */
    @StringRes
    protected abstract int getDisplayNameForCategory(int cat);


    @Override
    public void alarmAdd(Alarm alarm){
        Log_.d(TAG, "Alarm add " + alarm.toString(), this.activity);
        // The whole list is re-sorted, which rebuilds all header rows and refreshes every row.
        this.sortAlarms();
    }
    @Override
    public void alarmRemoved(Alarm alarm){
        Log_.d(TAG, "Alarm removed: " + alarm.toString(), this.activity);
        final int pos = findPositionByAlarm(alarm);
        // After the row goes, its header may have no alarms left, so empty headers are dropped
        // next.
        removePositionAlarm(pos);
        notifyItemRemoved(pos);

        this.clearEmptyCategories();
    }

    @Override
    public void alarmChanged(Alarm alarm){
        Log_.d(TAG, "Alarm changed: "+alarm.toString(), this.activity);
        notifyItemChanged(findPositionByAlarm(alarm));
        // Empty headers are cleared before re-sorting, because the alarm may have moved to another
        // category.
        this.clearEmptyCategories();
        this.sortAlarms();
    }

    private int getAlarmCountInCategory(final int category){
        int count = 0;
        for(Alarm alarm : this.getListForSorting()){
            if(alarm.category == category){
                count++;
            }
        }
        return count;
    }

    /**
     * Inserts null into the given lists, which turn into category displays
     */
    @Override
    public void sortAlarms(){
        // This list is changed in place: it gets null entries inserted, one in front of each
        // category group.
        List<Alarm> list = this.getListForSorting();

        if(list == null || list.isEmpty()){
            return;
        }

        this.clearSorting();
        //Sort into categories

        for(int i= 0; i < list.size(); i++){
            Alarm alarm = list.get(i);
            // The category is stored on the alarm so quickSort can group by it.
            alarm.category = findCategory(alarm);
        }

        //Sort categories

        quickSort(list, 0, list.size()-1);


        // Sort category entries

        List<Alarm> sortlist = new ArrayList<>();
        int lastcategory = -1;
        int startpos = 0;
        //Separate alarms and order them
        for(int i=0; i<list.size(); i++){
            final Alarm alarm = list.get(i);
            if(alarm == null){
                continue;
            }
            // At a category change, the finished group is sorted and written back from startpos. A
            // null is then inserted at i, which shifts the current alarm to i+1, where the next
            // pass adds it to the new group. Example: categories [0,0,1] become [null,a,b,null,c].
            if(lastcategory != alarm.category){
                if(!sortlist.isEmpty()) {
                    this.sortAlarmsInCategory(sortlist);
                    for(int j =0; j< sortlist.size();j++){
                        list.set(j + startpos, sortlist.get(j));
                    }
                }
                lastcategory=alarm.category;
                list.add(i, null);
                sortlist = new ArrayList<>();
                startpos = i+1;
            }else{
                sortlist.add(alarm);
            }
        }
        // Sort last elements
        if(!sortlist.isEmpty()){
            this.sortAlarmsInCategory(sortlist);
            for(int j =0; j< sortlist.size();j++){
                list.set(j+startpos, sortlist.get(j));
            }
        }

        //Transfer sorted list into the adapter positions

        this.clearSorting();
        // Each null becomes a header position and each alarm keeps its index, so positions match
        // the list one to one.
        for(int i = 0; i < list.size(); i++){
            Alarm a = list.get(i);
            if(a != null){
                setPositionAlarm(i, a);
            }else{
                setCategory(i);
            }
        }
        this.notifyDataSetChanged();
    }

    protected abstract void sortAlarmsInCategory(List<Alarm> alarms);

    /**
     * Marks the given position as a category display
     */
    protected void setCategory(final int position){
        // -2 marks a header; any negative id counts as not an alarm in isPositionAlarm.
        this.setAlarmId(position, -2);
    }

    /**
     * Removes category displays which have no alarms following them
     */
    private void clearEmptyCategories(){
        List<Integer> remove_list = new ArrayList<>();
        boolean last_was_cat = false;
        for(int i=0; i<this.getItemCount();i++){
            boolean act_is_cat = !this.isPositionAlarm(i);
            // Of two headers in a row, the first has no alarms, so it is removed. A header in the
            // last position is removed as well.
            if(act_is_cat && last_was_cat){
                remove_list.add(i-1);
            }else if(act_is_cat && i+1 == this.getItemCount()){     //last element is an category element
                remove_list.add(i);
            }
            last_was_cat= act_is_cat;
        }
        for(int i : remove_list){
            removePositionAlarm(i);
            notifyItemRemoved(i);
        }
    }

    /**
     * Quicksort which sorts all elements by their int variable category
     * @param arr list to sort
     * @param start first index of the range
     * @param end last index of the range
     */
    protected static void quickSort(List<Alarm> arr, int start, int end){

        // The range is inclusive and every element in it must be non-null. The sort is not stable,
        // so alarms with the same category can change order, which is why each group is sorted
        // again afterwards.
        if(arr == null || arr.isEmpty()){
            return;
        }

        int i = start, j = end;
        Alarm tmp;
        Alarm pivot = arr.get((start+end)/2);

        /* partition */
        while (i <= j) {
            while (arr.get(i).category < pivot.category)
                i++;
            while (pivot.category < arr.get(j).category)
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

    protected boolean isPositionAlarm(int i){
        return getAlarmIdOnPosition(i) >= 0;
    }
    /**
     * Find a category for this alarm.
     * If alarm is null return -1
     */
    protected abstract int findCategory(Alarm a);

    @Override
    protected int getViewType(int position){
        return !this.isPositionAlarm(position) ? TYPE_CATEGORIE : ViewHolder.TYPE_SHOW_ALARM;
    }
}
