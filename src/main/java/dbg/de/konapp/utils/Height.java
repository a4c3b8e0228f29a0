package dbg.de.konapp.utils;

import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.text.style.LineHeightSpan;

/**
 * Span that sets the line height to a specific
 * pixel size. The size of ascent and descent will
 * be scaled in a ratio depending on the original
 * ratio of the height of captial and lower-case
 * characters.
 */
public class Height implements LineHeightSpan.WithDensity {
    /**
     * Shared by all instances and computed once from a default Paint, not from the span's own
     * font.
     */
    private static float sProportion;
    private int mSize;

    public Height(int size) {
        mSize = size;
    }

    @Override
    public void chooseHeight(CharSequence text, int start, int end, int spanstartv, int v, Paint.FontMetricsInt fm) {
        chooseHeight(text, start, end, spanstartv, v, fm, null);
    }

    @Override
    public void chooseHeight(CharSequence text, int start, int end, int spanstartv,
                             int lineHeight, Paint.FontMetricsInt fm, TextPaint paint) {
        // With a paint, size is scaled by density. For example, 20 at density 2.0 gives 40px.
        int size = mSize;
        if (paint != null) {
            size *= paint.density;
        }

        // A line shorter than size grows upward only; bottom stays fixed.
        if (fm.bottom - fm.top < size) {
            fm.top = fm.bottom - size;
            fm.ascent = fm.ascent - size;
        } else {
            if (sProportion == 0) {
                /*
                 * Calculate what fraction of the nominal ascent
                 * the height of capital letters is, for this font.
                 */
                Paint p = new Paint();
                p.setTextSize(100);
                Rect r = new Rect();
                p.getTextBounds("ABCDEFG", 0, 7, r);
                sProportion = r.top / p.ascent();
            }

            /*
             * Get the proportion of the ascent that this height
             * represents, add some of that to the descent,
             * and toss the rest in leading for now.
             */
            int need = (int) Math.ceil(-fm.top * sProportion);

            // In order: keep the descent if it still fits, else keep only cap height, else clip to
            // size with no descent.
            if (size - fm.descent >= need) {
                fm.top = fm.bottom - size;
                fm.ascent = fm.descent - size;
            } else if (size >= need) {
                fm.top = fm.ascent = -need;
                fm.bottom = fm.descent = fm.top + size;
            } else {
                /*
                 * Show as much of the ascent as we can, and no descent.
                 */
                fm.top = fm.ascent = -size;
                fm.bottom = fm.descent = 0;
            }
        }
    }
}
