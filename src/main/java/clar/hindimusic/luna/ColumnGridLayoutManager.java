package clar.hindimusic.luna;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A grid layout manager that, on tablets, picks a column count fitting the width of its
 * RecyclerView.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
  /**
   * The recycler View associated with this layout manager, or <code>null</code> if it has not been set.
   */
  protected WeakReference<RecyclerView> recyclerRef;

  /**
   * The number of columns most recently asked for through setSpanCount.
   */
  protected int columnCount;

  public ColumnGridLayoutManager(Context context, int columnCount) {
    super(context, columnCount);
    recyclerRef = new WeakReference<>(null);
  }

  /**
   * The span count updater to run onGlobalLayout.
   */
  protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
    /**
     * The recycler view to set the span count on.
     */
    private RecyclerView recyclerView;

    public SpanCountUpdater(RecyclerView recyclerView) {
      this.recyclerView = recyclerView;
    }

    @Override
    public final void onGlobalLayout() {
      View view = this.recyclerView;
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
        // Removed first, so each updater runs only once per width check. Before API 16 only the
        // older method name exists.
        view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
      } else {
        view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
      }
      ColumnGridLayoutManager.super.setSpanCount(ColumnGridLayoutManager.this.computeSpanCount(columnCount));
    }
  }

  /**
   * Calculates the number of columns that best fits the width of the recycler view.
   */
  protected final int computeSpanCount(int desiredColumnSpanCount) {

    RecyclerView recyclerView = this.recyclerRef.get();
    // If the recycler view was not set, or was removed from the weak reference, then
    // use the desired column count.  No other information can be used because a RecyclerView
    // is needed first.
    if (recyclerView == null) {
      return desiredColumnSpanCount;
    } else {
      // If the recycler view has just been created, its width may not yet be set.
      // The width needs to be set to be able to calculate the span count.  The desired
      // column span is used for now, but update the span count on the next global layout
      // when the recycler view has its width set.
      if (recyclerView.getWidth() == 0) {
        // Update the span count when the recycler view has its width.
        recyclerView.getViewTreeObserver()
            .addOnGlobalLayoutListener(
                new ColumnGridLayoutManager.SpanCountUpdater(recyclerView));
        return desiredColumnSpanCount;
      }
      // The recycler view has been created and has its width.
      else {
        Context context = recyclerView.getContext();
        if (DisplayUtils.isTablet(context)) {

          int recyclerViewWidth  = recyclerView.getWidth();
          // The target column width is the screen width split into the desired count. For example,
          // a 1200 px screen with 4 columns gives 300 px.
          int minPixelPerColumn = DisplayUtils.getScreenWidth(context) / desiredColumnSpanCount;
          int offset = 0;
          // At most nine counts are tried, from the desired count to the desired count plus 8.
          int maxOffset = 9;
          int leastPixelDifference = Integer.MAX_VALUE;
          int mostFittingColumnCount = desiredColumnSpanCount;
          int pixelDifference;
          int oldLeastPixelDifference = Integer.MAX_VALUE;

          // Try larger column counts until the column width stops getting closer.
          for (offset = 0; offset < maxOffset; offset++) {
            // For example, a 1500 px view gives 375 px at 4 columns, 300 px at 5 and 250 px at 6.
            // That is a difference of 75, 0 and 50, so the loop picks 5 and stops at 6.
            pixelDifference = Math.abs((recyclerViewWidth / (desiredColumnSpanCount + offset) - minPixelPerColumn));
            if (pixelDifference < leastPixelDifference) {
              leastPixelDifference = pixelDifference;
              mostFittingColumnCount = desiredColumnSpanCount + offset;
            } else if (pixelDifference > oldLeastPixelDifference) {
              break;
            }
            oldLeastPixelDifference = pixelDifference;
          }
          return mostFittingColumnCount;
        } else {
          return desiredColumnSpanCount;
        }
      }
    }
  }

  @Override
  public void onAttachedToWindow(RecyclerView recyclerView) {
    super.onAttachedToWindow(recyclerView);
    // Keep a weak reference to the recycler so it can be used to adjust
    // span count dynamically.
    this.recyclerRef = new WeakReference<>(recyclerView);
    // This recomputes the count against the newly attached view. The computed count is not stored
    // in columnCount, so each recomputation starts from the count asked for.
    super.setSpanCount(computeSpanCount(columnCount));
  }

  @Override
  public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
    super.onDetachedFromWindow(recyclerView, recycler);
    // Clearing the reference makes computeSpanCount fall back to the desired count while the view
    // is detached.
    this.recyclerRef = new WeakReference<>(null);
  }

  @Override
  public void setSpanCount(int spanCount) {
    super.setSpanCount(spanCount);
    // Remembering the count lets later recomputations start from the count asked for.
    columnCount = spanCount;
  }
}
