/*
 * Base activity for dashboard screens; each subclass decides through hidesActionBar and showsAds.
 * onCreate either hides the action bar or looks up this class's index in the activity list, then
 * loads content ads when showsAds is true. AdsHelper.update runs in either case. The options menu
 * gets a share item that is handled before MenuHandler sees the other items.
 */
package com.ixlerel.dev499794.app950031;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ixlerel.dev499794.app950031.ads.AdConfig;

/**
 * An activity which hosts a dashboard. This class should be extended for activities with dashboards.
 */
public abstract class DashboardActivity extends AndromoRecyclerActivity
{
    private ImageView headerImage;

    protected abstract boolean hidesActionBar();
    protected abstract boolean showsAds();

    /** Index of this activity's class within getActivityClasses(), or -1 if it is not listed. */
    int activityIndex = -1;

    public DashboardActivity()
    {
        super();
    }

    public void onBackPressed()
    {
        super.onBackPressed();
    }

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The index lookup runs only when the action bar stays visible; with a hidden bar,
        // activityIndex stays -1.
        if (hidesActionBar())
        {
            ActionBar ab = getSupportActionBar();
            if (ab != null)
            {
                ab.hide();
            }
        }
        else if (activityIndex == -1)
        {
            // The first entry whose package-qualified name equals this class's name gives the
            // index, and -1 means no entry matched.
            String activityClasses[] = getActivityClasses();
            String activityName = getClass().getName();
            String packageName = getPackageName() + ".";
            int i = 0;
            int j = activityClasses.length;
            do
            {
                if (i >= j)
                {
                    i = -1;
                    break;
                }
                if (activityName.equals(packageName + activityClasses[i]))
                {
                    break;
                }
                i++;
            } while (true);
            activityIndex = i;
        }

        if (showsAds())
        {
            AdsHelper.loadContentAds(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.DEFAULT);
        }

        // This runs whether or not this screen shows ads.
        AdsHelper.update();
    }

    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inf = getMenuInflater();
        if (inf != null)
        {
            inf.inflate(R.menu.dashboard_options_menu, menu);
        }

        // The share item is added in code after the menu is inflated and is always shown in the
        // action bar.
        MenuItem shareMenu = menu.add(0, R.id.share, 0, R.string.options_menu_share);
        if (shareMenu != null) {
            shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (shareMenu != null) {
                shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenu.setIcon(R.drawable.ic_share_black_24dp);
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    public void onDestroy()
    {
        super.onDestroy();

        // Clearing both drawables releases the images the view holds once the activity is
        // destroyed.
        if (headerImage != null) {
            headerImage.setImageDrawable(null);
            headerImage.setBackgroundDrawable(null);
            headerImage = null;
        }
    }

    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Share is checked first, then MenuHandler, and only items neither handles reach the base
        // class.
        if (item.getItemId() == R.id.share) {
            Intent shareIntent = IntentHelper.createShareIntent(this);
            startActivity(shareIntent);
            return true;
        } else {
            if (MenuHandler.handleItem(this, item)) {
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    public void onPause()
    {
        super.onPause();
    }

    public void onResume()
    {
        super.onResume();
    }

    public void onStart()
    {
        super.onStart();
    }

    public void onStop()
    {
        super.onStop();
    }
}
