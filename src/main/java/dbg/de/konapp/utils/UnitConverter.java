/*
 * Converts density-independent pixels to screen pixels with the display metrics of the held
 * Context; at a density of 2.0, dpToPx(8) returns 16.
 */
package dbg.de.konapp.utils;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;

/**
 * Simple class for simplify some unit conversion functions
 */
public class UnitConverter {

    private Context mContext;

    public UnitConverter(Context context) {
        mContext = context;
    }

    public float dpToPx(float dp) {
        DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, dm);
    }
}
