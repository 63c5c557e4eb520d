package android.support.v7.widget;

import android.content.Context;
import android.widget.LinearLayout;

/** Stand-in for the support library's LinearLayoutManager: the direction a RecyclerView lays out its items in. */
public class LinearLayoutManager {
    public static final int HORIZONTAL = LinearLayout.HORIZONTAL;
    public static final int VERTICAL = LinearLayout.VERTICAL;

    final int orientation;

    public LinearLayoutManager(Context context) {
        this(context, VERTICAL, false);
    }

    public LinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        // Ignores reverseLayout, unlike the library.
        this.orientation = orientation;
    }
}
