/*
 * Turns taps and long presses on a RecyclerView's rows into ItemClickListener calls, passing the
 * row view and its adapter position. onInterceptTouchEvent records the child under each event and
 * feeds the event to a GestureDetector. When the detector reports a gesture, GestureListener reads
 * that recorded child. onTouchEvent and onRequestDisallowInterceptTouchEvent do nothing.
 */
package au.com.garrolia.frogspotter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class RecyclerTouchListener implements RecyclerView.OnItemTouchListener {
    public interface ItemClickListener {
        void onItemLongPress(View view, int position);
        void onItemClick(View view, int position);
    }

    private GestureDetector gestureDetector;
    protected ItemClickListener listener;
    private View childView;
    private int childPosition;

    public RecyclerTouchListener(Context context, ItemClickListener listener) {
        this.gestureDetector = new GestureDetector(context, new GestureListener());
        this.listener = listener;
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        // With no child under the touch, the short-circuit keeps the event from the detector and
        // nothing is intercepted.
        childView = rv.findChildViewUnder(e.getX(), e.getY());
        childPosition = rv.getChildAdapterPosition(childView);
        return childView != null && gestureDetector.onTouchEvent(e);
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
    }

    protected class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            // The detector reports taps and long presses whatever onDown returns. False leaves the
            // down event to the list, so only a tap's up is intercepted.
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            // Uses the row recorded for the latest intercepted event.
            if(childView != null)
                listener.onItemLongPress(childView, childPosition);
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // The position was read by getChildAdapterPosition when the event was intercepted.
            if(childView != null)
                listener.onItemClick(childView, childPosition);
            return true;
        }
    }
}
