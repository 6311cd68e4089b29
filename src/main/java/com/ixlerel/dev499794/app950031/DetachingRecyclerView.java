/*
 * A RecyclerView that drops its adapter when it leaves the window, so the adapter and the views it
 * built are no longer held by this view. Passing true to swapAdapter also removes and recycles the
 * current item views.
 */
package com.ixlerel.dev499794.app950031;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView
{

    public DetachingRecyclerView(Context context)
    {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        // release the adapter once the view leaves the window
        swapAdapter(null, true);
    }
}
