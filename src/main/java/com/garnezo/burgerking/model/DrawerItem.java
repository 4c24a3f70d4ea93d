package com.garnezo.burgerking.model;

/**
 * A navigation drawer entry. The type selects the screen and also serves as the row id.
 */
public class DrawerItem {
    private int icon;
    private int titleRes;
    private int type;

    public DrawerItem(int icon, int titleRes, int type) {
        this.icon = icon;
        this.titleRes = titleRes;
        this.type = type;
    }

    /**
     * The int type, widened to long. Two items of the same type get the same id.
     */
    public long getId() {
        return type;
    }

    public int getIcon() {
        return icon;
    }

    public int getTitleRes() {
        return titleRes;
    }

    public int getType() {
        return type;
    }
}
