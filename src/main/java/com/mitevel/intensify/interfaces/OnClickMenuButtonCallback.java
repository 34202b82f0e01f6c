/*
 * A single setter keyed by MainActivity.BOTTOM_MENU, so a fragment can select a tab without
 * holding the activity itself.
 */
package com.mitevel.intensify.interfaces;

import com.mitevel.intensify.activity.main.MainActivity;

/**
 * Lets a fragment light its bottom-menu tab (MainActivity implements it).
 */
public interface OnClickMenuButtonCallback {
    void setMenuButton(MainActivity.BOTTOM_MENU menuBtn);
}
