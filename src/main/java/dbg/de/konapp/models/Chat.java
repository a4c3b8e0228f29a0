/*
 * Holds a private chat's id, title and image URL as plain mutable fields, and passes the title and
 * id to AvatarHelper to build a bitmap.
 */
package dbg.de.konapp.models;

import android.content.Context;
import android.graphics.Bitmap;

import dbg.de.konapp.utils.AvatarHelper;

/**
 * A private chat. Its title is the partner's name, or "Gelöschter Teilnehmer" when the server
 * sends none.
 */
public class Chat {

    /**
     * Stays 0 until setId is called, since the constructor sets no field.
     */
    private int id;
    private String title;
    private String imageUrl;

    public Chat() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    /**
     * A null title set through setTitle reaches AvatarHelper unchanged; width and height pass
     * through as given.
     */
    public Bitmap getInitialsBitmap(Context context, float width, float height) {
        return AvatarHelper.getInitialsAvatarBitmap(context, getTitle(), getId(), width, height);
    }
}
