/*
 * Moves the layout vertically by a fraction of its own height, with yFraction as the stored value.
 * When the view has no height yet, setYFraction waits for the next pre-draw pass and then applies
 * the stored fraction.
 */
package dbg.de.konapp;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;

import androidx.constraintlayout.widget.ConstraintLayout;

public class CustomConstraintLayout extends ConstraintLayout {
    private float yFraction = 0;

    public CustomConstraintLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomConstraintLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomConstraintLayout(Context context) {
        super(context);
    }

    private ViewTreeObserver.OnPreDrawListener preDrawListener = null;

    /**
     * Example: a height of 800 and a fraction of 0.5 give translationY 400. A negative fraction
     * moves the layout up.
     */
    public void setYFraction(float fraction) {
        this.yFraction = fraction;

        if (getHeight() == 0) {
            if (preDrawListener == null) {
                // The listener removes itself and then reapplies yFraction rather than the first
                // argument, so the last fraction set before drawing wins.
                preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
                        setYFraction(yFraction);
                        return true;
                    }
                };
                getViewTreeObserver().addOnPreDrawListener(preDrawListener);
            }
            return;
        }

        float translationY = getHeight() * fraction;
        setTranslationY(translationY);
    }

    public float getYFraction() {
        return this.yFraction;
    }
}
