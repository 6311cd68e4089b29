/*
 * Base screen class that fixes the order of setup in onCreate: the subclass sets its content view
 * first, then the title is applied, then the ad hook runs only when the subclass enables it.
 * Subclasses supply the title, the layout, the helper switch and the list of screen class names
 * that a dashboard shows. ActivityHelper answers whether a given banner setting equals its fixed
 * value.
 */
package com.ixlerel.dev499794.app950031;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens. onCreate sets the screen's layout through setContentLayout(), its
 * title, and runs the ad hook when the screen's banner setting asks for it.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Per-screen settings that the app was configured with. Banners are not part of this build
     * (see AdsHelper), so a screen's banner setting is "none".
     */
    public static class ActivityHelper {

        /**
         * Fixed, so matches() is true only for the exact, case-sensitive string "none".
         */
        private final String bannerSetting = "none";

        public ActivityHelper() {
        }

        /**
         * A null setting gives false rather than throwing, because equals is called on the fixed
         * field, not on the argument.
         */
        boolean matches(Context context, String setting) {
            return bannerSetting.equals(setting);
        }
    }

    /** A short key naming the kind of screen, such as "Audio". */
    protected abstract String getActivityTitleKey();

    protected abstract String getActivityTitle();

    /** Whether the screen's banner slot is filled by loadAds(). */
    protected abstract boolean isHelperEnabled();

    /** Sets the screen's content view; called from onCreate before anything looks up a view. */
    protected abstract void setContentLayout();

    /** The class names, within the app's package, of the screens the app lists. */
    public abstract String[] getActivityClasses();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the title and the ad hook, and before any subclass code after
        // super.onCreate, since those look up views in the layout set here.
        setContentLayout();
        setTitle(getActivityTitle());
        if (isHelperEnabled()) {
            loadAds();
        }
    }

    /**
     * Takes a string resource id, unlike onCreate, which sets the title from getActivityTitle().
     */
    protected void setActivityTitle(int titleRes) {
        setTitle(titleRes);
    }

    /** Ad hook: screens override it to fill their banner slot. */
    public void loadAds() {
    }

    /** Colours of the screen's controls; -1 keeps the current colour. */
    protected void applyColors(int controlsBackgroundColor, int defaultControlsColor) {
    }

    protected boolean createBaseOptionsMenu(MenuInflater inflater, Menu menu) {
        // Delegates to the superclass's onCreateOptionsMenu, so this method inflates nothing
        // itself.
        return super.onCreateOptionsMenu(menu);
    }
}
