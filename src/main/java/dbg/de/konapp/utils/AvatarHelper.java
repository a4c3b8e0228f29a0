/*
 * Builds initials avatars. getInitials picks up to two letters, getColorResourceForId picks a
 * background color from the user id, and getInitialsAvatarBitmap draws a rounded colored square
 * with the letters centered in white.
 */
package dbg.de.konapp.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;

import dbg.de.konapp.R;

public class AvatarHelper {

    /**
     * Uppercases the name and takes the first letter of the first two words: "anna maria schmidt"
     * gives "AM", "lea" gives "L" and "" gives "". With a leading space, " anna" splits into ""
     * and "ANNA" and gives "A". A name made only of whitespace splits into nothing and returns its
     * first character, a space. A null name throws NullPointerException.
     */
    public static String getInitials(String name) {
        name = name.toUpperCase();
        if (name.isEmpty()) return "";
        String[] split = name.split("\\s+");
        if (split.length > 1) {
            return String.format("%s%s", !split[0].isEmpty() ? split[0].charAt(0) : "", !split[1].isEmpty() ? split[1].charAt(0) : "");
        }
        else if (split.length == 1) {
            if (!split[0].isEmpty()) return split[0].substring(0, 1);
            else return "";
        }
        else return name.substring(0, 1);
    }

    public static int getColorResourceForId(Context context, int id) {
        // Seven colors, chosen by id % 7: id 10 gives 3, which is red. Java keeps the sign of the
        // remainder, so a negative id such as -3 falls to the default and gets grey light.
        int mod = id % 7;
        int color = context.getResources().getColor(R.color.colorGreyLight);
        switch (mod) {
            case 0: color = context.getResources().getColor(R.color.colorAquaLight); break;
            case 1: color = context.getResources().getColor(R.color.colorBlueLight); break;
            case 2: color = context.getResources().getColor(R.color.colorPurpleLight); break;
            case 3: color = context.getResources().getColor(R.color.colorRedLight); break;
            case 4: color = context.getResources().getColor(R.color.colorOrangeLight); break;
            case 5: color = context.getResources().getColor(R.color.colorYellowLight); break;
            case 6: color = context.getResources().getColor(R.color.colorGreySemiLight); break;
            default: break;
        }
        return color;
    }

    /**
     * avatarSize and textSize are in dp and are converted to pixels. A corner radius of 500 px
     * turns any avatar of up to 1000 px into a circle.
     */
    public static Bitmap getInitialsAvatarBitmap(Context context, String name, int userId, float avatarSize, float textSize) {
        String initials = getInitials(name);
        int color = getColorResourceForId(context, userId);

        // draw avatar
        GradientDrawable gd = new GradientDrawable();
        gd.setShape(GradientDrawable.RECTANGLE);
        gd.setColor(color);
        gd.setCornerRadius(500);

        UnitConverter unitConverter = new UnitConverter(context);
        int avatarSizePx = Math.round(unitConverter.dpToPx(avatarSize));
        Bitmap bm = Bitmap.createBitmap(avatarSizePx, avatarSizePx, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bm);
        gd.setBounds(0, 0, avatarSizePx, avatarSizePx);

        // draw text
        Paint textPaint = new Paint();
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(new UnitConverter(context).dpToPx(textSize));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setAntiAlias(true);

        gd.draw(canvas);
        // Subtracting half of descent plus ascent from the vertical center puts the middle of the
        // glyphs on that center. The extra 0.8 dp nudges the text slightly lower.
        canvas.drawText(initials, avatarSizePx/2f, (int) ((canvas.getHeight() / 2) - ((textPaint.descent() + textPaint.ascent()) / 2)) + unitConverter.dpToPx(0.8f), textPaint);

        return bm;
    }
}
