/*
 * Places the frame horizontally by a fraction of its own width through getXFraction and
 * setXFraction.
 */
package dbg.de.konapp;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class CustomFrameLayout extends FrameLayout {

    public CustomFrameLayout(Context context) {
        super(context);
    }

    public CustomFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomFrameLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public float getXFraction() {
        final int width = getWidth();
        // With a width of 0 this returns the raw x position instead of dividing by zero.
        return (width == 0) ? this.getX() : this.getX() / width;
    }

    public void setXFraction(float xFraction) {
        final int width = getWidth();
        // Example: a width of 1080 and a fraction of -1 give x = -1080. An unmeasured view goes to
        // -9999.
        setX((width > 0) ? (xFraction * width) : -9999);
    }
}
