package com.velvavo.like;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/*
 * GridLayoutManager that adjusts its span count so that the column width stays
 * close to a target width derived from the configured span count.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
  /**
   * This mirrors the span count through the setSpanCount override. The super constructor already
   * calls that override, and because this field has no initializer, the value it writes survives.
   */
  protected int spanCount;
  private final int columnCount;
  protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);

  /**
   * spanCount must be positive, since it is a divisor. In portrait the count is returned
   * unchanged. In landscape, the target column width is the portrait width divided by spanCount,
   * and the search picks the count whose column width comes closest to it.
   */
  protected final int computeSpanCount(int spanCount) {
    final RecyclerView recyclerView = recyclerViewRef.get();
    if (recyclerView == null) return spanCount;

    // Until the view is laid out, the count is returned unchanged and a listener retries later.
    // Each call made while the width is still 0 adds another listener.
    if (recyclerView.getWidth() == 0) {
      // if we haven't been laid out yet, come back after laying out
      recyclerView.getViewTreeObserver()
          .addOnGlobalLayoutListener(new ColumnSpanUpdater(recyclerView));
      return spanCount;
    }

    final Context context = recyclerView.getContext();

    if (DisplayUtils.isLandscape(context)) {

      int totalUnspacedWidth = recyclerView.getWidth();
      int targetWidth = DisplayUtils.getPortraitWidth(context) / spanCount;

      int minimumDifference = Integer.MAX_VALUE;
      int lastDifference = Integer.MAX_VALUE;

      int nextSpan = spanCount; // best span found so far.

      // Try up to 9 spans starting at spanCount; stop as soon as the difference grows again.
      for (int candidateCount = spanCount, candidateDifference; candidateCount <
          (spanCount + 9); candidateCount++) {

        // abs(width / numColumns - targetWidth)
        candidateDifference = Math.abs((totalUnspacedWidth / candidateCount) - targetWidth);

        if (candidateDifference < minimumDifference) {
          minimumDifference = candidateDifference;
          nextSpan = candidateCount;
        } else if (candidateDifference > lastDifference) {
          return nextSpan;
        }

        lastDifference = candidateDifference;
      }

      return nextSpan;

    }
    else {

      return spanCount;
    }
  }

  public ColumnGridLayoutManager(Context context, int columnCount) {
    super(context, columnCount);
    this.columnCount = columnCount;
  }

  @Override
  public void onAttachedToWindow(RecyclerView recyclerView) {
    super.onAttachedToWindow(recyclerView);
    recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);

    // The target width comes from the configured count, so a reattach keeps the same count.
    setSpanCount(computeSpanCount(columnCount));

  }

  protected final class ColumnSpanUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
    private RecyclerView recyclerView;

    public ColumnSpanUpdater(RecyclerView recyclerView) {
      this.recyclerView = recyclerView;
    }

    @Override
    public final void onGlobalLayout() {
      View v = this.recyclerView;
      // The listener removes itself first so it runs only once. Before Jelly Bean, only the older
      // removal method exists.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
        v.getViewTreeObserver().removeGlobalOnLayoutListener(this);
      } else {
        v.getViewTreeObserver().removeOnGlobalLayoutListener(this);
      }
      ((GridLayoutManager) this.recyclerView.getLayoutManager()).setSpanCount(computeSpanCount(
          columnCount));

    }
  }

  @Override
  public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler ignored) {
    super.onDetachedFromWindow(recyclerView, ignored);
    // With the reference cleared, computeSpanCount returns its argument unchanged until the next
    // attach.
    recyclerViewRef = new WeakReference<>(null);
  }

  @Override
  public void setSpanCount(int spanCount) {
    super.setSpanCount(spanCount);
    this.spanCount = spanCount;
  }

}
