/*
 * Extends RecyclerView so that, once the view leaves the window, it swaps in a null adapter and
 * drops its link to the old one; the three constructors only pass their arguments to the matching
 * RecyclerView constructors.
 */
package com.draderen.karddailyoffical;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * A {@link RecyclerView} that releases its adapter when it is detached from the window.
 */

public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Runs after the superclass detach; passing true tells swapAdapter to remove and recycle
        // the views the old adapter had created.
        swapAdapter(null, true);
    }
}
