/*
 * Adjusts the lightness of an ARGB color by converting it to HSL, shifting the lightness component
 * and converting back, so hue and saturation stay the same.
 */
package dbg.de.konapp.utils;

import androidx.core.graphics.ColorUtils;

public class Colors {

    /**
     * Lightness is a fraction: amount 0.2 on lightness 0.5 gives 0.7, while 0.6 would be clamped
     * to 1.
     */
    public static int lightenColor(int color, float amount) {
        float[] hsl = new float[3];
        ColorUtils.colorToHSL(color, hsl);

        // Erhöhe die Helligkeit
        hsl[2] += amount;

        // Stelle sicher, dass der Wert im Bereich [0, 1] bleibt
        hsl[2] = Math.min(1.0f, hsl[2]);
        hsl[2] = Math.max(0.0f, hsl[2]);

        return ColorUtils.HSLToColor(hsl);
    }

    public static int darkenColor(int color, float amount) {
        float[] hsl = new float[3];
        ColorUtils.colorToHSL(color, hsl);

        hsl[2] -= amount;

        hsl[2] = Math.max(0.0f, hsl[2]);
        hsl[2] = Math.max(0.0f, hsl[2]);

        return ColorUtils.HSLToColor(hsl);
    }
}
