/*
 * Places the scroll view horizontally by a fraction of its width. Example: a width of 1080 and a
 * fraction of 0.5 give x = 540.
 */
package dbg.de.konapp;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class CustomScrollView extends ScrollView {

    public CustomScrollView(Context context) {
        super(context);
    }

    public CustomScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public float getXFraction() {
        final int width = getWidth();
        return (width == 0) ? this.getX() : this.getX() / width;
    }

    public void setXFraction(float xFraction) {
        final int width = getWidth();
        // An unmeasured view, with a width of 0, is moved to -9999.
        setX((width > 0) ? (xFraction * width) : -9999);
    }
}
