// Stand-in for androidx.recyclerview's RecyclerView: a vertical LinearLayout that shows one row per adapter item.
// No recycling, scrolling, layout managers or animations. setAdapter builds the rows at once; any notify* call
// updates the holders' adapter positions at once and rebuilds all rows on the next turn of the main looper
// (as the real view rebinds on its next layout, after the adapter has finished changing its data).
package androidx.recyclerview.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class RecyclerView extends LinearLayout {

    public static final int NO_POSITION = -1;

    private Adapter<?> adapter;
    private final List<ViewHolder> holders = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean rebuildPending;
    private final Runnable rebuildTask = new Runnable() {
        @Override
        public void run() {
            rebuild();
        }
    };

    public RecyclerView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setAdapter(Adapter<?> adapter) {
        if (this.adapter != null) {
            this.adapter.recyclerViews.remove(this);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.recyclerViews.add(this);
        }
        rebuild();
    }

    public Adapter<?> getAdapter() {
        return adapter;
    }

    /** Drops every row (its holder now reports NO_POSITION) and creates, binds and adds one row per item. */
    private void rebuild() {
        handler.removeCallbacks(rebuildTask);
        rebuildPending = false;
        for (ViewHolder holder : holders) {
            holder.adapterPosition = NO_POSITION;
            holder.layoutPosition = NO_POSITION;
        }
        holders.clear();
        removeAllViews();
        if (adapter == null) {
            return;
        }
        int count = adapter.getItemCount();
        for (int i = 0; i < count; i++) {
            ViewHolder holder = adapter.createAndBind(this, i);
            holders.add(holder);
            addView(holder.itemView);
        }
    }

    private void scheduleRebuild() {
        if (!rebuildPending) {
            rebuildPending = true;
            handler.post(rebuildTask);
        }
    }

    void dataSetChanged() {
        for (ViewHolder holder : holders) {
            holder.adapterPosition = NO_POSITION;
        }
        scheduleRebuild();
    }

    void itemInserted(int position) {
        for (ViewHolder holder : holders) {
            if (holder.adapterPosition >= position) {
                holder.adapterPosition++;
            }
        }
        scheduleRebuild();
    }

    void itemRemoved(int position) {
        for (ViewHolder holder : holders) {
            if (holder.adapterPosition == position) {
                holder.adapterPosition = NO_POSITION;
            } else if (holder.adapterPosition > position) {
                holder.adapterPosition--;
            }
        }
        scheduleRebuild();
    }

    void itemChanged(int position) {
        scheduleRebuild();
    }

    public abstract static class Adapter<VH extends ViewHolder> {

        private final List<RecyclerView> recyclerViews = new ArrayList<>();

        public Adapter() {
        }

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        final VH createAndBind(ViewGroup parent, int position) {
            VH holder = onCreateViewHolder(parent, getItemViewType(position));
            holder.adapterPosition = position;
            holder.layoutPosition = position;
            onBindViewHolder(holder, position);
            return holder;
        }

        public final void notifyDataSetChanged() {
            for (RecyclerView view : new ArrayList<>(recyclerViews)) {
                view.dataSetChanged();
            }
        }

        public final void notifyItemChanged(int position) {
            for (RecyclerView view : new ArrayList<>(recyclerViews)) {
                view.itemChanged(position);
            }
        }

        public final void notifyItemInserted(int position) {
            for (RecyclerView view : new ArrayList<>(recyclerViews)) {
                view.itemInserted(position);
            }
        }

        public final void notifyItemRemoved(int position) {
            for (RecyclerView view : new ArrayList<>(recyclerViews)) {
                view.itemRemoved(position);
            }
        }
    }

    public abstract static class ViewHolder {

        public final View itemView;
        int adapterPosition = NO_POSITION;
        int layoutPosition = NO_POSITION;

        public ViewHolder(View itemView) {
            if (itemView == null) {
                throw new IllegalArgumentException("itemView may not be null");
            }
            this.itemView = itemView;
        }

        /** The item's position in the adapter as of the last notify* call, or NO_POSITION. */
        public final int getAdapterPosition() {
            return adapterPosition;
        }

        /** The position the row was built at, or NO_POSITION once the row was discarded. */
        public final int getLayoutPosition() {
            return layoutPosition;
        }

        /** @deprecated use getLayoutPosition() or getAdapterPosition(). */
        @Deprecated
        public final int getPosition() {
            return layoutPosition;
        }
    }
}
