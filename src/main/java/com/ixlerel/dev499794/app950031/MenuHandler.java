/*
 * A static helper that the screens call from their options-item handling.
 */
package com.ixlerel.dev499794.app950031;

import android.app.Activity;
import android.view.MenuItem;

/**
 * Handles the options-menu items that all the app's screens share.
 */
final class MenuHandler {

    private MenuHandler() {
    }

    /** Up (the action bar's home button) leaves the screen. Returns whether the item was handled. */
    static boolean handleItem(Activity activity, MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            activity.finish();
            return true;
        }
        // Every other item is left to the caller, which is told so by false.
        return false;
    }
}
