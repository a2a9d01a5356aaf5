package com.torrora.android.apps.fb.btp.widget;

/**
 * One cell of a {@link CustomMenu}: the caption shown under the icon, the icon's drawable
 * resource id and the id the selection listener receives (the options menu item id).
 */
public class CustomMenuItem {

    private String caption;
    private int imageResourceId;
    private int id;

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public int getImageResourceId() {
        return imageResourceId;
    }

    public void setImageResourceId(int imageResourceId) {
        this.imageResourceId = imageResourceId;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
