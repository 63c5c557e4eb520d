/*
 * The drawer opens and closes at once by visibility, with no slide animation or swipe gesture as
 * in the support DrawerLayout.
 */
package android.support.v4.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Stand-in for the support library's DrawerLayout: a FrameLayout whose child with a
 * layout_gravity is the drawer, shown over the content when open and hidden when closed, with its
 * shadow along its edge.
 */
public class DrawerLayout extends FrameLayout {
    public interface DrawerListener {
        void onDrawerOpened(View drawerView);

        void onDrawerClosed(View drawerView);
    }

    private DrawerListener listener;
    private Drawable shadow;

    public DrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Drawers start closed.
        drawer().setVisibility(GONE);
    }

    private View drawer() {
        for (int i = 0; i < getChildCount(); i++)
            if (((LayoutParams) getChildAt(i).getLayoutParams()).gravity != LayoutParams.UNSPECIFIED_GRAVITY)
                return getChildAt(i);
        return null;
    }

    public void setDrawerListener(DrawerListener listener) { this.listener = listener; }

    /**
     * The gravity argument is ignored, and the shadow is always drawn past the drawer's right
     * edge.
     */
    public void setDrawerShadow(int shadowResId, int gravity) { shadow = getContext().getDrawable(shadowResId); }

    public void openDrawer(View drawerView) {
        if (drawerView.getVisibility() == VISIBLE)
            return;
        drawerView.setVisibility(VISIBLE);
        if (listener != null)
            listener.onDrawerOpened(drawerView);
    }

    public void closeDrawer(View drawerView) {
        if (drawerView.getVisibility() != VISIBLE)
            return;
        drawerView.setVisibility(GONE);
        if (listener != null)
            listener.onDrawerClosed(drawerView);
    }

    public void toggle() {
        View drawer = drawer();
        if (drawer.getVisibility() == VISIBLE)
            closeDrawer(drawer);
        else
            openDrawer(drawer);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        View drawer = drawer();
        if (shadow != null && drawer.getVisibility() == VISIBLE) {
            shadow.setBounds(drawer.getRight(), drawer.getTop(), drawer.getRight() + shadow.getIntrinsicWidth(), drawer.getBottom());
            shadow.draw(canvas);
        }
    }
}
