package com.Free.Natural.Sounds.Ringtones.Effects.Cow;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Grid layout that, on tablets, widens the column count so tiles stay close to the width they
 * would have on the full screen.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    protected WeakReference<RecyclerView> recyclerView;
    /**
     * Mirrors the last value given to setSpanCount. The widened count is set past it, so
     * recalculation always starts from the count the grid was given.
     */
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        // Weak, so a detached RecyclerView is not kept alive by this manager.
        this.recyclerView = new WeakReference<>(null);
    }

    protected final int calculateSpanCount(int defaultSpanCount) {
        final RecyclerView rv = recyclerView.get();
        if (rv == null) {
            // WeakReference no longer exists, just return the default span count.
            return defaultSpanCount;
        }

        // Width is zero before the first layout. The listener recalculates once a real width
        // exists.
        if (rv.getWidth() == 0) {
            // RecyclerView has not been drawn yet, let's set an OnGlobalLayout
            // listener and wait for the draw to complete.
            rv.getViewTreeObserver().addOnGlobalLayoutListener(new GlobalLayoutListener(rv));
            return defaultSpanCount;
        }

        // We have a RecyclerView instance and it has been drawn, so let's figure out the best span
        // count for our needs.
        Context context = rv.getContext();
        boolean isTablet = DeviceUtils.isTablet(context);
        if (isTablet) {
            int spaceWidth = rv.getWidth();
            // Example: a 1200 px screen with 3 columns gives a target of 400. A 1600 px view then
            // tries 3 columns (533, diff 133), 4 columns (400, diff 0) and 5 columns (320, diff
            // 80, worse), and stops at 4.
            int targetTileWidth = DeviceUtils.getScreenWidth(context) / defaultSpanCount;
            int smallestDiff = Integer.MAX_VALUE;
            int spanCountBestFit = defaultSpanCount;
            int prevDiff = Integer.MAX_VALUE;
            // Pick the column count whose tile width is closest to the target width
            for (int i = 0; i < 9; i++) {
                int candidateSpanCount = defaultSpanCount + i;
                int tileWidth = spaceWidth / candidateSpanCount;
                int diff = Math.abs(tileWidth - targetTileWidth);
                if (diff < smallestDiff) {
                    smallestDiff = diff;
                    spanCountBestFit = candidateSpanCount;
                    prevDiff = diff;
                    continue;
                }
                else if (diff > prevDiff){
                    break;
                }
                prevDiff = diff;
            }
            return spanCountBestFit;
        }
        return defaultSpanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerView = new WeakReference<>(view);
        super.setSpanCount(calculateSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerView = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    protected final class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public GlobalLayoutListener(RecyclerView rv) {
            recyclerView = rv;
        }

        @Override
        public final void onGlobalLayout() {
            // The listener removes itself first, so it runs only once per registration. Older APIs
            // only have the deprecated removal method.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // Set the new span count to re-layout the RecyclerView with the updated
            // tiles
            ColumnGridLayoutManager.super.setSpanCount(calculateSpanCount(spanCount));
        }
    }
}
