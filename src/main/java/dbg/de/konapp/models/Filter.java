/*
 * Describes one feed filter option keyed by a FeedEntry type code, with a plural German title, an
 * icon and an on/off flag that starts off. The title and icon mappings mirror FeedEntry.Type and
 * FeedEntry.getDefaultIcon, so adding a kind means updating both places to keep them consistent.
 */
package dbg.de.konapp.models;

import android.content.Context;
import android.graphics.drawable.Drawable;

import dbg.de.konapp.R;

public class Filter {

    private Context context;

    private int type;
    private boolean isActive;

    public Filter(Context context, int type) {
        this.context = context;
        this.type = type;

        isActive = false;
    }

    public int getType() {
        return type;
    }

    /**
     * PHOTO and VIDEO share "Medien", so two filters can show the same title; unlisted codes,
     * SIMPLE included, give "Texte".
     */
    public static String getDefaultTitleForType(int type) {

        if (type == FeedEntry.Type.TASK) {
            return "Aufgaben";
        } else if (type == FeedEntry.Type.EVENT) {
            return "Termine";
        } else if (type == FeedEntry.Type.PHOTO) {
            return "Medien";
        } else if (type == FeedEntry.Type.VIDEO) {
            return "Medien";
        } else if (type == FeedEntry.Type.SURVEY) {
            return "Umfragen";
        } else if (type == FeedEntry.Type.CLAIM) {
            return "Bibeltexte";
        } else {
            return "Texte";
        }
    }

    public String getTitle() {
        return getDefaultTitleForType(type);
    }


    /**
     * Uses the same type-to-drawable mapping as FeedEntry.getDefaultIcon and resolves the drawable
     * through the stored context on each call.
     */
    public Drawable getIcon() {

        switch (type) {
            case FeedEntry.Type.PHOTO:
                return context.getDrawable(R.drawable.ic_image_24dp);
            case FeedEntry.Type.VIDEO:
                return context.getDrawable(R.drawable.ic_video_24dp);
            case FeedEntry.Type.TASK:
                return context.getDrawable(R.drawable.ic_check_24dp);
            case FeedEntry.Type.EVENT:
                return context.getDrawable(R.drawable.ic_calendar_24dp);
            case FeedEntry.Type.SURVEY:
                return context.getDrawable(R.drawable.ic_bar_chart_24dp);
            case FeedEntry.Type.CLAIM:
                return context.getDrawable(R.drawable.ic_book_24dp);
            case FeedEntry.Type.SIMPLE:
            default:
                return context.getDrawable(R.drawable.ic_edit_24dp);
        }
    }

    public boolean isActive() {
        return isActive;
    }

    public void setActive(boolean active) {
        this.isActive = active;
    }
}
