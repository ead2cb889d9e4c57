/*
 * Checks under Robolectric how ColumnGridLayoutManager chooses its span count from the screen: the
 * configured count in portrait, and in landscape the count whose column width comes nearest the
 * portrait one. laidOut builds an activity, attaches a RecyclerView that uses the manager with 3
 * columns, and idles the looper so that layout runs.
 */
package com.velvavo.like;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {
  private RecyclerView recyclerView;
  private ColumnGridLayoutManager layoutManager;

  private void laidOut() {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    recyclerView = new RecyclerView(activity);
    layoutManager = new ColumnGridLayoutManager(activity, 3);
    recyclerView.setLayoutManager(layoutManager);
    activity.setContentView(recyclerView);
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * The qualifier makes the screen 320dp wide, and the assertions below expect that to be 320
   * pixels of view width.
   */
  @Test
  @Config(qualifiers = "w320dp-h480dp-port")
  public void portraitKeepsTheConfiguredSpanCount() {
    laidOut();
    assertEquals(320, recyclerView.getWidth());
    assertEquals(3, layoutManager.getSpanCount());
  }

  @Test
  @Config(qualifiers = "w480dp-h320dp-land")
  public void landscapeTakesTheCountNearestThePortraitColumnWidthAndKeepsItOnReattach() {
    laidOut();
    // The portrait column is 320 / 3 = 106 pixels wide; 480 / 5 = 96 comes nearest.
    assertEquals(480, recyclerView.getWidth());
    assertEquals(5, layoutManager.getSpanCount());

    // Removing the view and adding it back detaches and reattaches it; the count chosen on the
    // first layout must stay 5.
    ViewGroup parent = (ViewGroup) recyclerView.getParent();
    parent.removeView(recyclerView);
    parent.addView(recyclerView);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(5, layoutManager.getSpanCount());
  }
}
