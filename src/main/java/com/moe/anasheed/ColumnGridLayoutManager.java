package com.moe.anasheed;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A {@link GridLayoutManager} that adapts its span count to the width of the
 * attached {@link RecyclerView} so that each column stays close to a target
 * width.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * This has no initializer because the super constructor calls the overridden setSpanCount. An
     * initializer would run afterwards and reset the value.
     */
    protected int spanCount;
    /**
     * This is a weak reference so the layout manager does not keep the view alive. It is cleared
     * on detach, and computeSpanCount then returns its argument.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Computes the span count whose column width is closest to the target
     * column width.
     *
     * @param defaultSpanCount The intended number of spans.
     * @return The adapted span count, or {@code defaultSpanCount} if it
     * cannot be computed yet.
     */
    protected final int computeSpanCount(int defaultSpanCount) {
        RecyclerView rv = recyclerViewRef.get();
        if (rv == null) {
            return defaultSpanCount;
        }
        // the width is not known yet: recompute once the layout is done
        if (rv.getWidth() == 0) {
            // A listener is added on every call made while the width is 0. Each one removes itself
            // on its first layout pass.
            rv.getViewTreeObserver().addOnGlobalLayoutListener(new GlobalLayoutListener(rv));
            return defaultSpanCount;
        }
        Context context = rv.getContext();
        if (DisplayUtils.isColumnAdjustmentEnabled(context)) {
            final int requiredWidth = rv.getWidth();
            // defaultSpanCount must be positive. For example, a reference width of 1200 with 3
            // spans gives a target of 400. A 2000-wide view then gives deltas 266, 100, 0 and 67
            // for 3 to 6 spans, so the result is 5. The count never drops below the default.
            final int targetColumnWidth = DisplayUtils.getReferenceWidth(context) / defaultSpanCount;
            int leastDelta = Integer.MAX_VALUE;
            int targetSpanCount = defaultSpanCount;
            int previousDelta = Integer.MAX_VALUE;
            // try up to 9 span counts, stopping once the difference grows again
            for (int columnOffset = 0; columnOffset < 9; columnOffset++) {
                int newSpanCount = defaultSpanCount + columnOffset;
                int delta = Math.abs(requiredWidth / newSpanCount - targetColumnWidth);
                if (delta < leastDelta) {
                    targetSpanCount = newSpanCount;
                    leastDelta = delta;
                } else if (delta > previousDelta) {
                    return targetSpanCount;
                }
                previousDelta = delta;
            }
            return targetSpanCount;
        }
        return defaultSpanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView rv) {
        super.onAttachedToWindow(rv);
        recyclerViewRef = new WeakReference<>(rv);
        // super.setSpanCount leaves spanCount at the default, so each attach adapts from it.
        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    /**
     * Waits for the width to be initialized before computing the span count.
     */
    protected final class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView rv;

        public GlobalLayoutListener(RecyclerView rv) {
            this.rv = rv;
        }

        @Override
        public final void onGlobalLayout() {
            // removeGlobalOnLayoutListener is the name of this method before API 16.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                rv.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                rv.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }
    }
}
