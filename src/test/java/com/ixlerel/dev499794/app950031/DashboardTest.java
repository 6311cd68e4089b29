/*
 * Checks the dashboard activity's tile grid and share action, and how the grid's column count
 * follows the screen size. Each test starts a fresh MainActivity and idles the main looper, so the
 * grid is laid out before its children are read.
 */
package com.ixlerel.dev499794.app950031;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    private MainActivity start() {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static RecyclerView grid(MainActivity activity) {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    @Test
    public void listsEachScreenAndATileOpensIt() {
        final MainActivity activity = start();
        final RecyclerView grid = grid(activity);
        // One tile per screen in this order; the first tile opens the custom page activity.
        assertEquals(3, grid.getChildCount());
        assertEquals("About", ((TextView) grid.getChildAt(0)).getText().toString());
        assertEquals("Music", ((TextView) grid.getChildAt(1)).getText().toString());
        assertEquals("Radio", ((TextView) grid.getChildAt(2)).getText().toString());

        grid.getChildAt(0).performClick();
        assertEquals(Custompage_1602201535_11c2a7a2a1.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void shareOffersTheAppToOtherApps() {
        final MainActivity activity = start();
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(R.id.share)));
        final Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the send intent, which is read back from EXTRA_INTENT.
        final Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(activity.getPackageName()));
    }

    @Test
    public void phoneGridKeepsItsColumns() {
        // The default phone configuration keeps the base SPAN_COUNT.
        assertEquals(AndromoRecyclerActivity.SPAN_COUNT, ((GridLayoutManager) grid(start()).getLayoutManager()).getSpanCount());
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land-mdpi")
    public void wideTabletGridTakesMoreColumns() {
        // columns near 800 / 2 = 400 px across 1280 px: three of 426 px
        final RecyclerView grid = grid(start());
        assertEquals(3, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        // detached and attached again, it widens from the given count, not from three
        final ViewGroup parent = (ViewGroup) grid.getParent();
        parent.removeView(grid);
        parent.addView(grid);
        assertEquals(3, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
    }
}
