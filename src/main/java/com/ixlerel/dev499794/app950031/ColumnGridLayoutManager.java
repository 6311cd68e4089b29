/*
 * Grid layout manager that can change its column count to suit the RecyclerView's width on
 * tablets, starting from the count it was given. On attach it keeps a weak reference to the view
 * and recomputes; if the view has not been measured yet, a one-shot global layout listener repeats
 * the computation after the first layout. The base count is kept in the spanCount field so each
 * recomputation starts from it, not from the last result.
 */
package com.ixlerel.dev499794.app950031;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    @SuppressWarnings("ConstantConditions")
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    /**
     * Holds the first non-zero count passed to setSpanCount; it has no initializer, so a value
     * stored during the superclass constructor is not overwritten afterwards.
     */
    protected int spanCount;

    /**
     * Returns the given count unchanged when there is no view, the view is unmeasured or the
     * device is not a tablet.
     */
    protected final int computeSpanCount(int spanCount) {

        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return spanCount;
        }

        if (recyclerView.getWidth() == 0) {
            // The RecyclerView does not have its size determined yet.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
            return spanCount;
        } else {
            Context context = recyclerView.getContext();
            if (DisplayUtils.isTablet(context)) {

                int targetColumnWidthPx;
                final int recyclerViewWidth = recyclerView.getWidth();
                final int screenWidth = DisplayUtils.getScreenWidth(context);

                // The column width the given count would produce across the full screen width.
                targetColumnWidthPx = screenWidth / spanCount;

                // pick the span count whose column width comes closest to the target width
                int leastDifference = Integer.MAX_VALUE, prevDifference = Integer.MAX_VALUE, difference,
                        leastDifferenceSpanCount = spanCount;
                // Tries up to nine counts from the given one and stops once the gap grows. With a
                // 1600 px screen, a count of 4 and a 2000 px view: target 400; 4 gives 500 (gap
                // 100), 5 gives 400 (gap 0), 6 gives 333 (gap 67, above 0) and stops, so 5 is
                // chosen.
                for (int i = spanCount; i < spanCount + 9; i++) {
                    int computedColumnWidth = recyclerViewWidth / i;
                    difference = Math.abs(computedColumnWidth - targetColumnWidthPx);
                    if (difference < leastDifference) {
                        leastDifference = difference;
                        leastDifferenceSpanCount = i;
                    } else if (difference > prevDifference) {
                        break;
                    }
                    prevDifference = difference;
                }
                return leastDifferenceSpanCount;
            }
            return spanCount;
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {

        super.onAttachedToWindow(recyclerView);

        recyclerViewRef = new WeakReference<>(recyclerView);

        // This starts from the stored count, the one given at construction, so reattaching
        // recomputes from it and not from the last chosen value.
        setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {

        super.onDetachedFromWindow(recyclerView, recycler);

        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Only the first non-zero value is kept, so later calls, including those with computed
        // counts, leave the base count as it was.
        if (this.spanCount == 0) this.spanCount = spanCount;
    }

    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) {

            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {

            // ViewTreeObserver#removeGlobalOnLayoutListener is deprecated from API 16 on
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // Recomputes from the stored base count and applies the result through the view's
            // current layout manager, which must still be a GridLayoutManager for the cast to
            // succeed.
            final int spanCount = computeSpanCount(ColumnGridLayoutManager.this.spanCount);
            ((GridLayoutManager) recyclerView.getLayoutManager()).setSpanCount(spanCount);
        }
    }

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }
}
