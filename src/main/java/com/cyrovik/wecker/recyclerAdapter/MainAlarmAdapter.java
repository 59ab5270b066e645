/*
 * Shows the alarm list in a RecyclerView and opens AlarmDialog to edit, create or delete alarms.
 * Rows are found through sortMap, which holds alarm ids in display order. Subclasses fill sortMap
 * in sortAlarms and update it in alarmAdd, alarmChanged and alarmRemoved. Row taps go to
 * showAlarm, the add path goes to newAlarm, and the dialog's results come back through ok() and
 * the delete listener. Those callbacks edit mDataset and then call the subclass hooks. isAlarmOpen
 * and currDialog together track the one dialog that may be open; onResume reattaches its listeners
 * after the adapter or activity is recreated.
 */
package com.cyrovik.wecker.recyclerAdapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.cyrovik.wecker.Log_;
import com.cyrovik.wecker.R;
import com.cyrovik.wecker.activity.MainActivity;
import com.cyrovik.wecker.alarm.Alarm;
import com.cyrovik.wecker.alarm.AlarmChangeEventListener;
import com.cyrovik.wecker.alarm.OkListener;
import com.cyrovik.wecker.dialog.AlarmDialog;
import com.cyrovik.wecker.helper.LanguageHelper;
import com.cyrovik.wecker.service.AlarmService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class MainAlarmAdapter extends RecyclerView.Adapter<MainAlarmAdapter.ViewHolder> implements AlarmChangeEventListener, OkListener {
    private static final String TAG = "MainAlarmAdapter";

    /**
     * sortMap holds alarm ids in display order, so a row finds its alarm by id lookup in mDataset,
     * not by index. holdersMap maps an alarm id to the holder last bound for it, so dialog results
     * know the alarm has a row; that row's position is looked up in sortMap by id, because the
     * holder may since show another alarm.
     */
    private List<Alarm> mDataset;
    private Map<Integer, ViewHolder> holdersMap;
    private List<Integer> sortMap;
    protected MainActivity activity;

    /**
     * Set when a dialog is shown, so a row tap cannot open a second one. The cancel, ok and delete
     * paths clear it and show the action button again.
     */
    private boolean isAlarmOpen = false;
    /**
     * The dialog whose listeners point at this adapter; cancelDialog closes it and onResume
     * re-registers on it.
     */
    private AlarmDialog currDialog;

    public AlarmDialog dialog;

    /**
     * sortAlarms runs only for a non-empty list. onResume then picks up an AlarmDialog that is
     * still in the fragment manager, for example after the activity was recreated.
     */
    public MainAlarmAdapter(List<Alarm> myDataset, MainActivity activity) {
        mDataset = myDataset;
        sortMap = new ArrayList<>();
        this.activity = activity;
        this.holdersMap = new HashMap<>();
        if(mDataset != null && !mDataset.isEmpty())
            sortAlarms();
        onResume();
    }

    public static String[] getAdaptersName(Context context){
        return context.getResources().getStringArray(R.array.sortCrit);
    }

    /**
     * Maps a sort criterion index to its adapter: 0 sorts by time, 1 by day, 2 by next alarm. Any
     * other id throws.
     */
    public static MainAlarmAdapter getAdapterById(int id, List<Alarm> dataset, MainActivity activity, RecyclerView recyclerView){
        MainAlarmAdapter mainAlarmAdapter;
        switch (id){
            case 0: mainAlarmAdapter = new TimeSortAdapter(dataset, activity);break;
            case 1: mainAlarmAdapter = new DaySortAdapter(dataset, activity);break;
            case 2: mainAlarmAdapter = new NextAlarmAdapter(dataset, activity);break;
            default: throw new IllegalArgumentException("Illegal id of MainAlarmAdapter " + id);
        }
        return mainAlarmAdapter;
    }

    protected void clearSorting(){
        sortMap.clear();
    }

    /**
     * Returns a new list holding the same Alarm objects, so a subclass can reorder it without
     * changing the order of mDataset.
     */
    protected List<Alarm> getListForSorting(){
        List<Alarm> list = new ArrayList<>();
        for(Alarm a : mDataset){
            list.add(a);
        }
        return list;
    }

    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // A subclass may supply its own view for a type by returning non-null from createView.
        // Otherwise the two standard layouts are inflated, and an unknown type throws.
        View view = createView(parent, viewType);
        if(view == null) {
            if (viewType == ViewHolder.TYPE_SHOW_ALARM) {
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.alarm_view, parent, false);
            } else if (viewType == ViewHolder.TYPE_NO_ALARM) {
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.no_alarm, parent, false);
            } else throw new IllegalArgumentException("Unknown viewtype " + viewType);
        }
        return new ViewHolder(view);
    }

    /**
     * Goes from position to id to alarm, so the result does not depend on the order of mDataset. A
     * position past the end of sortMap, a negative id, or an id with no matching alarm all give
     * null.
     */
    protected Alarm getAlarmFromPosition(int position){
        int id = getAlarmIdOnPosition(position);
        if(id < 0)
            return null;
        for(Alarm a : mDataset){
            if(a.id == id)
                return a;
        }
        return null;
    }

    protected void setPositionAlarm(int position, Alarm data){
        // Inserts rather than replaces, so later entries shift right. For example, sortMap [5, 7]
        // with id 9 at position 1 becomes [5, 9, 7].
        sortMap.add(position, data.id);
    }

    protected void removePositionAlarm(int position){
        // An out-of-range position is only logged and leaves sortMap unchanged.
        if(position >= 0 && position < sortMap.size()){
            sortMap.remove(position);
            return;
        }
        Log_.d(TAG,
                "can not remove position " + position + " from sortMap",
                activity);

    }

    protected int getAlarmIdOnPosition(int position){
        if(position >= sortMap.size()){
            return -1;
        }
        return sortMap.get(position);
    }

    protected void setAlarmId(int position, int id){
        sortMap.add(position, id);
    }

    protected void notifyChange(){
        notifyDataSetChanged();
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        View ll = holder.ll;
        // Rows with no alarm behind them go to the subclass's initView below.
        if(getAlarmFromPosition(position) != null) {
            final Alarm alarm = getAlarmFromPosition(position);
                    // Only non-negative ids are recorded, so dialog callbacks can find the holder
                    // bound for that alarm.
                    if(alarm.getAlarmId() >= 0)
                        holdersMap.put(alarm.getAlarmId(), holder);
                    final SwitchCompat activeSwitch = ll.findViewById(R.id.switch1);
                    final TextView timeView = ll.findViewById(R.id.textView1);
                    final TextView nameView = ll.findViewById(R.id.textView19);
                    final TextView weekdayView = ll.findViewById(R.id.textView2);
                    final TextView repeatView = ll.findViewById(R.id.textView3);
                    final TextView nextAlarmView = ll.findViewById(R.id.textView4);

                    // An empty name and the literal "none" are both shown as the default alarm
                    // label.
                    if (alarm.name == null || alarm.name.isEmpty() || alarm.name.equals("none")) {
                        nameView.setText(R.string.alarm);
                    } else {
                        nameView.setText(alarm.name);
                    }
                    activeSwitch.setShowText(false);
                    // setChecked runs before this binding's listener is attached, so a listener
                    // left over from an earlier binding can still see this call.
                    activeSwitch.setChecked(alarm.active);

                    activeSwitch.setText("");
                    activeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                            // Reads the position at toggle time, not at bind time, because the
                            // holder may have been rebound to another row since.
                            int position = holder.getLayoutPosition();
                            Alarm a = getAlarmFromPosition(position);
                            // Returns early if the state already matches, so a programmatic
                            // setChecked that changes nothing does not save again.
                            if (a.active == isChecked)
                                return;
                            a.active = isChecked;
                            try {
                                // save() returns a time. When it is positive, a toast shows how
                                // far that time is from now. A failed save is only printed, and
                                // alarmChanged still runs with the toggled value.
                                long time = a.save();
                                if (time > 0) {
                                    Toast.makeText(activity, LanguageHelper.getTimeDifference(activity, System.currentTimeMillis(), time), Toast.LENGTH_SHORT).show();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            alarmChanged(a);
                        }
                    });

                    timeView.setText(alarm.getUhrzeitString());
                    weekdayView.setText(alarm.getWeekdayString());
                    repeatView.setText(alarm.getRepeatString());
                    updateNextAlarmView(nextAlarmView, alarm);

                    ll.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Showing a fragment dialog while the activity is finishing is
                            // avoided.
                            if(activity.isFinishing()) {
                                Log_.d(TAG, "Activity is finishing. Don't show AlarmDialog", activity);
                                return;
                            }
                            if (holder.getPosition() >= 0 && !isAlarmOpen) {
                                // As with the switch, the alarm is looked up at click time so the
                                // click opens the alarm the row shows now.
                                showAlarm(getAlarmFromPosition(holder.getLayoutPosition()));
                            }
                        }
                    });

                    ll.setLongClickable(true);
                    ll.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            // This menu uses the alarm captured when the row was bound. The item
                            // index chosen maps to the switch cases below: 0 is delete, 1 is copy,
                            // and 2 exists only for an active, repeating alarm.
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            List<String> entries = new ArrayList<>();
                            entries.add(activity.getString(R.string.delAlarm));
                            entries.add(activity.getString(R.string.copyAlarm));
                            if (alarm.active && alarm.repeat) {
                                if (!alarm.isNextAlarmIgnored())
                                    entries.add(activity.getString(R.string.ignoreNextAlarm));
                                else
                                    entries.add(activity.getString(R.string.notIgnoreNextAlarm));
                            }
                            builder.setItems(entries.toArray(new String[entries.size()]), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case 0:
                                            // Deletes the stored alarm first, then drops it from
                                            // the list. alarmRemoved lets the subclass update
                                            // sortMap and the view, and the holder mapping is
                                            // removed last.
                                            alarm.delete();
                                            mDataset.remove(alarm);
                                            alarmRemoved(alarm);
                                            holdersMap.remove(alarm.getAlarmId());
                                            break;
                                        case 1:
                                            // AlarmService stores the copy and returns its id. The
                                            // copy is loaded as a new Alarm and handed to alarmAdd
                                            // like any newly created alarm.
                                            int newId = AlarmService.copyAlarm(activity, alarm.id);
                                            Alarm a = new Alarm(newId, -1, activity, false);
                                            mDataset.add(a);
                                            alarmAdd(a);
                                            break;
                                        case 2:
                                            if (!alarm.isNextAlarmIgnored()) {
                                                // Skips the date of the next occurrence.
                                                // Calendar.MONTH is zero-based, so January is passed
                                                // as 0.
                                                Calendar cal = alarm.getNextAlarm();
                                                AlarmService.ignoreAlarmOnDay(activity, alarm.id, cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.MONTH), cal.get(Calendar.YEAR));
                                                updateNextAlarmView(nextAlarmView, alarm);
                                            } else {
                                                // When the next occurrence is already ignored,
                                                // getNextAlarm gives the one after it. The ignored
                                                // date is therefore taken from
                                                // getNextAlarmIncludingIgnoredAndNormalTimes so that
                                                // it can be reset.
                                                Calendar cal = alarm.getNextAlarmIncludingIgnoredAndNormalTimes();
                                                AlarmService.resetAlarmOnDay(activity, alarm.id, cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.MONTH), cal.get(Calendar.YEAR));
                                                updateNextAlarmView(nextAlarmView, alarm);
                                            }
                                            break;
                                    }
                                }
                            });
                            builder.create().show();
                            return true;
                        }
                    });
        }else{
            initView(holder, position);
        }
    }

    public void showAlarm(final Alarm a) {
        // The dialog is shown before its listeners are set. ok() on this adapter then handles a
        // saved edit.
        dialog = new AlarmDialog();
        dialog.setAlarm(a);
        dialog.show(activity.getSupportFragmentManager(), activity);
        dialog.setOkListener(this);
        dialog.setCancelListener(new Runnable() {
            @Override
            public void run() {
                activity.actionButton.show();
                isAlarmOpen = false;
            }
        });
        dialog.setDeleteListener(new OkListener() {
            @Override
            public void ok(Alarm deletedAlarm) {
                // If no holder or list position is known, nothing changes, and isAlarmOpen
                // stays true.
                ViewHolder holder = holdersMap.get(deletedAlarm.id);
                if (holder == null)
                    return;
                // The holder lookup only proves the alarm was bound once. Its current row is found
                // in sortMap by id.
                int position = findPositionByAlarm(deletedAlarm);
                if(position < 0) return;
                activity.actionButton.show();
                isAlarmOpen = false;

                int realPosition = getAlarmDataPosition(position);
                if(realPosition >= 0) mDataset.remove(realPosition);
                if (mDataset.isEmpty()) {
                    // With the last alarm gone, the single placeholder row appears, so an insert
                    // at 0 is signalled.
                    notifyItemInserted(0);
                }
                holdersMap.remove(deletedAlarm.getAlarmId());
                alarmRemoved(deletedAlarm);
            }
        });
        // Stored so that cancelDialog and onResume act on this dialog.
        currDialog = dialog;
        isAlarmOpen = true;

    }

    /**
     * Updated den Nächsten Alarmtext
     */
    private void updateNextAlarmView(TextView nextAlarmView, Alarm a){
        // A null next alarm hides the text. The color is reset on every bind because recycled
        // views keep the red from an ignored alarm.
        Calendar c = a.getNextAlarm();
        if (c != null) {
            String nextAlarm = activity.getString(R.string.nextAlarm, LanguageHelper.getFutureTime(activity, c));
            nextAlarmView.setTextColor(Color.BLACK);
            if (a.isNextAlarmIgnored()) {
                // With an ignored occurrence the text is red and has two lines: the next time that
                // will ring, then the ignored time.
                nextAlarmView.setTextColor(Color.RED);
                Calendar ignored = a.getNextAlarmIncludingIgnoredAndNormalTimes();
                nextAlarm += "\n" + activity.getString(R.string.alarmIsIgnored) + " " +
                        LanguageHelper.getFutureTime(activity, ignored);
            }
            nextAlarmView.setText(nextAlarm);
            nextAlarmView.setVisibility(View.VISIBLE);
        } else {
            nextAlarmView.setTextColor(Color.BLACK);
            nextAlarmView.setText("");
            // INVISIBLE rather than GONE keeps the row's space for the text.
            nextAlarmView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Turns a display position into the index of the same alarm in mDataset by matching the id
     * held in sortMap. It returns -1 for a negative position or when no alarm has that id.
     */
    private int getAlarmDataPosition(int viewPosition){
        if(viewPosition < 0)
            return -1;
        int id = sortMap.get(viewPosition);
        for(int i = 0; i < mDataset.size(); i++){
            Alarm a = mDataset.get(i);
            if(a.id == id)
                return i;
        }
        return -1;
    }

    /**
     * Neuen Alarm erstellen
     */
    public void newAlarm(){
        newAlarm(null);
    }

    protected int findPositionByAlarm(Alarm alarm){
        for(int i = 0; i < sortMap.size(); i++){
            int id = sortMap.get(i);
            if(id == alarm.id)
                return i;
        }
        return -1;
    }

    public boolean isDialogOpen() {
        return isAlarmOpen;
    }

    public void cancelDialog(){
        if(!isDialogOpen())
            return;
        if(currDialog != null){
            // closeDlg runs the runnable, which clears the open flag and shows the action button
            // again.
            currDialog.closeDlg(new Runnable() {
                @Override
                public void run() {
                    activity.actionButton.show();
                    isAlarmOpen = false;
                }
            });
        }
    }

    /**
     * Neuen Alarm erstellen
     * @param a Optionaler Alarm der dabei bearbeitet werden soll
     */
    public void newAlarm(Alarm a){
        // Listeners are not set here. onResume sees the non-null currDialog and attaches the ok,
        // cancel and delete listeners to it.
        AlarmDialog dlg = new AlarmDialog();
        dlg.setAlarm(a);
        dlg.show(activity.getSupportFragmentManager(), activity);
        currDialog = dlg;
        onResume();
        isAlarmOpen = true;
    }

    public void onResume(){
        //Check if is Alarm open
        if(currDialog == null) {
            // After recreation the adapter is new, but the fragment manager may still hold the
            // dialog under its tag. It counts as open only when it is visible.
            currDialog = (AlarmDialog) activity.getSupportFragmentManager().findFragmentByTag("AlarmDialog");
            if (currDialog != null) {
                if (currDialog.isVisible()) {
                    isAlarmOpen = true;
                }
            }
        }
        if(currDialog != null) {
            currDialog.setOkListener(this);
            currDialog.setCancelListener(new Runnable() {
                @Override
                public void run() {
                    activity.actionButton.show();
                    isAlarmOpen = false;
                }
            });
            // This delete listener removes the alarm object directly and does not look for a row
            // first.
            currDialog.setDeleteListener(new OkListener() {
                @Override
                public void ok(Alarm alarm) {
                    activity.actionButton.show();
                    isAlarmOpen = false;
                    mDataset.remove(alarm);
                    int id = alarm.getAlarmId();
                    if(id >= 0)
                        holdersMap.remove(id);
                    if (mDataset.isEmpty()) {
                        notifyItemInserted(0);
                    }
                    alarmRemoved(alarm);
                }
            });
        }
    }

    protected abstract View createView(ViewGroup parent, int viewType);

    @Override
    public int getItemCount() {
        // With no ids in sortMap there is still one row, the placeholder.
        return !sortMap.isEmpty() ? sortMap.size() : 1;
    }

    @Override
    public int getItemViewType(int position){
        // An empty dataset forces the placeholder type, whatever getViewType would return.
        return !mDataset.isEmpty() ? getViewType(position) : ViewHolder.TYPE_NO_ALARM;
    }

    protected int getViewType(int position){
        return ViewHolder.TYPE_SHOW_ALARM;
    }

    protected abstract void initView(ViewHolder holder, int position);

    /**
     * A holder recorded for the id means an existing alarm was edited. Its entry in mDataset is
     * replaced and alarmChanged runs. Without one, the alarm is treated as new, appended, and
     * passed to alarmAdd.
     */
    @Override
    public void ok(Alarm alarm) {
        int id = alarm.getAlarmId();
        ViewHolder holder = holdersMap.get(id);
        if(holder != null) {
            int position = findPositionByAlarm(alarm);
            if(position < 0)
                return;
            activity.actionButton.show();
            isAlarmOpen = false;
            int realPosition = getAlarmDataPosition(position);
            // If the list was empty, the placeholder row is about to be replaced by a real alarm,
            // so position 0 is signalled as removed.
            if(mDataset.isEmpty()){
                notifyItemRemoved(0);
            }
            mDataset.set(realPosition, alarm);
            alarmChanged(alarm);
        }else{
            activity.actionButton.show();
            isAlarmOpen = false;
            if(mDataset.isEmpty()){
                notifyItemRemoved(0);
            }
            mDataset.add(alarm);
            alarmAdd(alarm);
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public  static final int TYPE_SHOW_ALARM = 0;
        public static final int TYPE_NO_ALARM = 2;

        public View ll;

        public ViewHolder(View v) {
            super(v);
            ll = v;
        }
    }

    /**
     * Implementations set the row order; the base class reads the order only from sortMap.
     */
    public abstract void sortAlarms();

    @Override
    public abstract void alarmChanged(Alarm alarm);

    @Override
    public abstract void alarmAdd(Alarm alarm);

    @Override
    public abstract void alarmRemoved(Alarm alarm);
}
