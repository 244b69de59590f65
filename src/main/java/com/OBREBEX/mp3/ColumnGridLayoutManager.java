package com.OBREBEX.mp3;

import android.content.Context;
import android.os.Build;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

// Grid layout that responds to screen size
public class ColumnGridLayoutManager extends GridLayoutManager {
    protected int spanCount;
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<>(null);

    protected final class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public LayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // The LayoutListener is called when the recycler view has its layout phase completed, so its width
            // is now known and can be used to compute the appropriate span count.
            ((GridLayoutManager) this.recyclerView.getLayoutManager())
                    .setSpanCount(computeSpanCount(spanCount));
        }
    }

    public ColumnGridLayoutManager(Context context, int spanCount) {
        // The second argument is passed to GridLayoutManager as its initial span count. The field
        // spanCount is set through the overridden setSpanCount, so the count is kept even if the
        // superclass calls it.
        super(context, spanCount);
    }

    protected final int computeSpanCount(int requestedSpanCount) {
        RecyclerView recyclerView = recyclerRef.get();
        if (recyclerView == null) {
            // With no attached view, the requested span is returned unchanged. Non-tablet screens
            // also always use the requested span.
            return requestedSpanCount;
        }
        // The width of recyclerView is initially zero
        if (recyclerView.getWidth() == 0) {
            // The listener fires once the view has been laid out, then reruns the computation with
            // the real width.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new LayoutListener(recyclerView));
            // ... and when the layout is done, we can come back with non-zero width
            // For now ... return the requested span count as default
            return requestedSpanCount;
        }
        Context context = recyclerView.getContext();
        if (ScreenUtils.isTablet(context)) {
            int width = recyclerView.getWidth();

            // The column width that the requested span count gives on the full screen
            int targetColumnWidth = ScreenUtils.getScreenWidth(context) / requestedSpanCount;

            int bestSpanCount = requestedSpanCount;

            int bestColumnWidthDelta = Integer.MAX_VALUE;
            int previousColumnWidthDelta = Integer.MAX_VALUE;

            // Try up to 9 span counts, starting with the requested one.
            for (int extraSpans = 0; extraSpans < 9; ++extraSpans) {
                // Candidates grow from the requested span upward: span, span+1, ... span+8.
                int candidateSpanCount = requestedSpanCount + extraSpans;

                // Difference between the column width for this span count and the target column width
                int currentColumnWidthDelta = Math.abs(width / candidateSpanCount - targetColumnWidth);

                // If the computed delta is smaller, save the span count associated with that delta.
                if (currentColumnWidthDelta < bestColumnWidthDelta) {
                    bestColumnWidthDelta = currentColumnWidthDelta;
                    bestSpanCount = candidateSpanCount;
                } else {
                    // As soon as the deltas trend higher, stop checking for lower deltas.
                    if (currentColumnWidthDelta > previousColumnWidthDelta) {
                        break;
                    }
                }
                previousColumnWidthDelta = currentColumnWidthDelta;
            }
            // Return the span count of the first-encountered smallest delta.
            return bestSpanCount;
        } else {
            return requestedSpanCount;
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        recyclerRef = new WeakReference<>(recyclerView);
        setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        // The reference is cleared on detach so that computeSpanCount falls back to the stored
        // span and the view is not retained.
        recyclerRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }
}
