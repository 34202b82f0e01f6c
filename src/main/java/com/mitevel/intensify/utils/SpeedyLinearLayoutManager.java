/*
 * Replaces the layout manager's smooth scroll with a LinearSmoothScroller whose pace is fixed per
 * inch instead of per pixel, so a scroll's duration follows physical distance on any screen
 * density.
 */
package com.mitevel.intensify.utils;

import android.content.Context;
import android.util.DisplayMetrics;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A LinearLayoutManager whose smooth scroll runs at a fixed, slower pace, so a long jump to a
 * preselected item stays visible.
 */
public class SpeedyLinearLayoutManager extends LinearLayoutManager {

    /**
     * Milliseconds taken to scroll one inch.
     */
    private static final float MILLISECONDS_PER_INCH = 100f;

    public SpeedyLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        // A new scroller is made on each call; startSmoothScroll runs it until the target position
        // is in view.
        LinearSmoothScroller smoothScroller = new LinearSmoothScroller(recyclerView.getContext()) {
            @Override
            protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                // Returns milliseconds per pixel: at densityDpi 480 that is 100/480 ≈ 0.21 ms, so
                // a 1000-pixel jump takes about 208 ms.
                return MILLISECONDS_PER_INCH / displayMetrics.densityDpi;
            }
        };
        smoothScroller.setTargetPosition(position);
        startSmoothScroll(smoothScroller);
    }
}
