/*
 * Configures the inherited dashboard: the action bar shown, no ads, no helper, the app name as
 * title, and activity_000_classes as the screens it lists.
 */
package com.ixlerel.dev499794.app950031;

/**
 * The launcher screen: the dashboard of the app's screens.
 */
public class MainActivity extends DashboardActivity {

    @Override
    protected boolean hidesActionBar() {
        return false;
    }

    @Override
    protected boolean showsAds() {
        return false;
    }

    @Override
    protected String getActivityTitleKey() {
        return "Dashboard";
    }

    @Override
    protected String getActivityTitle() {
        return getString(R.string.app_name);
    }

    @Override
    protected boolean isHelperEnabled() {
        return false;
    }

    @Override
    public String[] getActivityClasses() {
        // The same array is the list of screens that IntentHelper.openAppUri may open.
        return getResources().getStringArray(R.array.activity_000_classes);
    }
}
