package android.support.design.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

/** Stand-in for the design library's FloatingActionButton: an image button. */
public class FloatingActionButton extends ImageButton {
    /**
     * Only the inflation constructor, unlike the library's several.
     */
    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
