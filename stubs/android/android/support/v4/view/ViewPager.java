/*
 * Builds only the current page; the support ViewPager also keeps neighbouring pages.
 */
package android.support.v4.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** Stand-in for the support library's ViewPager: shows its adapter's current page. */
public class ViewPager extends FrameLayout {
    private PagerAdapter adapter;
    private int current;
    private Object page;

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(PagerAdapter adapter) {
        this.adapter = adapter;
        setCurrentItem(0);
    }

    public void setCurrentItem(int item) {
        if (page != null)
            adapter.destroyItem(this, current, page);
        current = item;
        page = item < adapter.getCount() ? adapter.instantiateItem(this, item) : null;
    }
}
