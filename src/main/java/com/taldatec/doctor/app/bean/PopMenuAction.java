/*
 * Plain holder for one popup menu row, with no logic of its own. Whoever builds the menu fills in
 * the label, icon and listener, and reads the listener back when a row is tapped.
 */
package com.taldatec.doctor.app.bean;

import android.graphics.Bitmap;

import com.taldatec.doctor.app.inter.PopActionClickListener;

/**
 * One row of the popup Menu: a label, an icon and what a tap on it does.
 */
public class PopMenuAction {
    private String actionName;
    private Bitmap icon;
    /**
     * A drawable resource id, or 0 while none is set, since int fields default to 0.
     */
    private int iconResId;
    /**
     * Gets the tapped row's position and data; stays null until setActionClickListener runs.
     */
    private PopActionClickListener actionClickListener;

    public String getActionName() {
        return actionName;
    }

    public void setActionName(String actionName) {
        this.actionName = actionName;
    }

    public Bitmap getIcon() {
        return icon;
    }

    public int getIconResId() {
        return iconResId;
    }

    public void setIconResId(int iconResId) {
        this.iconResId = iconResId;
    }

    public PopActionClickListener getActionClickListener() {
        return actionClickListener;
    }

    public void setActionClickListener(PopActionClickListener actionClickListener) {
        this.actionClickListener = actionClickListener;
    }
}
