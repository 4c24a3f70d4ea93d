/*
 * An immutable dashboard tile: key, drawable resource id and title are set once in the constructor
 * and have no setters.
 */
package com.garnezo.burgerking.model;

/**
 * A dashboard tile.
 */
public class MenuCategory {
    private String key;
    /**
     * A drawable resource id, used as given without any check.
     */
    private int imageResId;
    private String title;

    public MenuCategory(String key, int imageResId, String title) {
        this.key = key;
        this.imageResId = imageResId;
        this.title = title;
    }

    public String getKey() {
        return key;
    }

    public int getImageResId() {
        return imageResId;
    }

    public String getTitle() {
        return title;
    }
}
