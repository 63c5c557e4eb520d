/*
 * Creates and binds a view for every adapter position as soon as the adapter is set, unlike the
 * support RecyclerView, which binds only visible items and recycles them.
 */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the support library's RecyclerView: a LinearLayout with one item view per adapter
 * position, created and bound by the adapter, whose touch listeners see every touch on it.
 */
public class RecyclerView extends LinearLayout {
    public interface OnItemTouchListener {
        boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e);

        void onTouchEvent(RecyclerView rv, MotionEvent e);

        void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept);
    }

    public static class ViewHolder {
        public final View itemView;

        public ViewHolder(View itemView) { this.itemView = itemView; }
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        private RecyclerView view;

        public abstract int getItemCount();

        public int getItemViewType(int position) { return 0; }

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public void notifyItemRemoved(int position) {
            if (view != null)
                view.removeViewAt(position);
        }
    }

    private Adapter adapter;
    private final List<OnItemTouchListener> touchListeners = new ArrayList<>();

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setLayoutManager(LinearLayoutManager layoutManager) { setOrientation(layoutManager.orientation); }

    public void setHasFixedSize(boolean hasFixedSize) { }

    @SuppressWarnings("unchecked")
    public void setAdapter(Adapter adapter) {
        this.adapter = adapter;
        adapter.view = this;
        removeAllViews();
        for (int position = 0; position < adapter.getItemCount(); position++) {
            ViewHolder holder = adapter.onCreateViewHolder(this, adapter.getItemViewType(position));
            adapter.onBindViewHolder(holder, position);
            addView(holder.itemView);
        }
    }

    public Adapter getAdapter() { return adapter; }

    public View findChildViewUnder(float x, float y) {
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            if (x >= child.getLeft() && x < child.getRight() && y >= child.getTop() && y < child.getBottom())
                return child;
        }
        return null;
    }

    /** The adapter position of a child, or -1. */
    public int getChildAdapterPosition(View child) { return child == null ? -1 : indexOfChild(child); }

    public void addOnItemTouchListener(OnItemTouchListener listener) { touchListeners.add(listener); }

    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        boolean taken = false;
        // Every listener sees every event, but unlike the support class, onTouchEvent is never
        // called after a listener intercepts.
        for (OnItemTouchListener listener : touchListeners)
            taken |= listener.onInterceptTouchEvent(this, e);
        return taken || super.dispatchTouchEvent(e);
    }
}
