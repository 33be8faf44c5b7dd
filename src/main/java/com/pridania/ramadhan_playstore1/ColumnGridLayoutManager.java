package com.pridania.ramadhan_playstore1;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * On tablets this layout manager raises the span count so cells stay close to the width the given
 * count would give across the whole screen.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    protected int spanCount;
    /**
     * Held weakly so the layout manager does not keep a detached RecyclerView alive.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    public ColumnGridLayoutManager(Context context, int columns) {
        super(context, columns);
    }

    private static final int MAX_INCREASE_FOR_SPAN_COUNT = 8;

    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // Removed first so the listener runs only once. Releases below API 16 have only
            // removeGlobalOnLayoutListener.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            else
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            ColumnGridLayoutManager.super.setSpanCount(
                    computeSpanCount(ColumnGridLayoutManager.this.spanCount));
        }
    }

    //On tablets, try span counts from the given one up to MAX_INCREASE_FOR_SPAN_COUNT more and pick
    //the one whose cell width is closest to the screen width divided by the given span count.
    //Stops early once the difference starts growing again.
    protected final int computeSpanCount(int spanCount) {
        RecyclerView recyclerView = this.recyclerViewRef.get();
        if (recyclerView == null)
            return spanCount;
        // Width is 0 before the first layout pass, so the computation is deferred to a one-shot
        // layout listener.
        if (recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
            return spanCount;
        }
        Context context = recyclerView.getContext();
        if (DisplayUtils.isTablet(context)) {   //Tablet
            int layoutWidth = recyclerView.getWidth();
            int screenWidth = DisplayUtils.getScreenWidth(context);
            int candidateSpanCount = spanCount;
            // spanCount must be positive, or this division throws. For example, with a screen of
            // 1200 and spanCount 3 the ideal width is 400. With a layout of 2000, diffs are 266,
            // 100, 0 and then 67, so 5 is returned.
            int idealCellWidth = screenWidth / spanCount;
            int minDiff = Integer.MAX_VALUE;
            int lastDiff = Integer.MAX_VALUE;
            // At most 9 candidates are tried, from spanCount to spanCount + 8.
            for (int i = 0; i <= MAX_INCREASE_FOR_SPAN_COUNT; i++) {
                int newSpanCount = spanCount + i;
                int cellWidth = layoutWidth / newSpanCount;
                int diff = Math.abs(cellWidth - idealCellWidth);
                if (diff < minDiff) {
                    minDiff = diff;
                    candidateSpanCount = newSpanCount;
                } else if (diff > lastDiff)
                    return candidateSpanCount;
                lastDiff = diff;
            }
            return candidateSpanCount;
        } else {    //Phone
            return spanCount;
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        this.recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);
        // Starts from the last count given to setSpanCount; the computed count is applied past
        // it, so a reattach does not raise it again.
        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        this.recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    //Remember most recent modification of span count
    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }
}
