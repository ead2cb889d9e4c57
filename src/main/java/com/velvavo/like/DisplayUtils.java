/*
 * Static queries of the current display, read from the Context's resources, so each answer follows
 * the configuration at the moment of the call.
 */
package com.velvavo.like;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

public final class DisplayUtils {
  private DisplayUtils() {
  }

  public static boolean isLandscape(Context context) {
    return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
  }

  /**
   * The display's shorter side, in pixels: its width when held in portrait.
   */
  public static int getPortraitWidth(Context context) {
    DisplayMetrics metrics = context.getResources().getDisplayMetrics();
    // A screen of 1080 by 1920 gives 1080 in either orientation.
    return Math.min(metrics.widthPixels, metrics.heightPixels);
  }
}
