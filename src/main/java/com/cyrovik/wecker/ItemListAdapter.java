/*
 * Wearable list adapter that shows a list of strings in AlarmItemView rows. A row click goes
 * through ItemClickListener to notifyItemSelected and from there to the ValueCallback set with
 * setSelectionListener. Callbacks can use getItem to turn a position back into its text.
 */
package com.cyrovik.wecker;

import android.content.Context;
import android.support.wearable.view.WearableListView;
import android.view.ViewGroup;

import java.util.List;

public class ItemListAdapter extends WearableListView.Adapter {
    protected List<String> items;
    protected Context context;
    private ValueCallback listener;

    @Override
    public void onBindViewHolder(WearableListView.ViewHolder holder, int position) {
        this.bindItemView(holder, position);
    }

    @Override
    public WearableListView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return this.createItemViewHolder(parent, viewType);
    }

    public ItemListAdapter(Context context, List<String> items) {
        this.items = items;
        this.context = context;
    }

    public void setSelectionListener(ValueCallback listener) {
        this.listener = listener;
    }

    public WearableListView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        return new WearableListView.ViewHolder(new AlarmItemView(context));
    }

    public void bindItemView(WearableListView.ViewHolder holder, int position) {
        AlarmItemView itemView = (AlarmItemView) holder.itemView;
        itemView.textView.setText(items.get(position));
        // A new listener is attached on each bind because row views are recycled. The position
        // captured is the one from this bind.
        itemView.setOnClickListener(new ItemClickListener(this, position));
    }

    /**
     * Without a listener set, clicks are silently ignored.
     */
    protected void notifyItemSelected(int position) {
        if (this.listener != null) {
            this.listener.onValueSelected(position);
        }
    }

    public String getItem(int position) {
        return items.get(position);
    }


    @Override
    public int getItemCount() {
        return items.size();
    }
}
