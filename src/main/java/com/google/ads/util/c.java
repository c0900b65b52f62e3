/*
 * Converts the display height or width from pixels to density-independent units, but only when the
 * app's flags declare screen-density support; otherwise the raw pixel count is returned unchanged.
 */
package com.google.ads.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.DisplayMetrics;

public final class c {

  private c() {}

  public static int a(Context context, DisplayMetrics metrics) {
    return a(context, metrics.density, metrics.heightPixels);
  }

  public static int b(Context context, DisplayMetrics metrics) {
    return a(context, metrics.density, metrics.widthPixels);
  }

  // Converts pixels to density units when the app declares support for screen densities.
  @SuppressWarnings("deprecation")
  private static int a(Context context, float density, int pixels) {
    if ((context.getApplicationInfo().flags
        & ApplicationInfo.FLAG_SUPPORTS_SCREEN_DENSITIES) != 0) {
      // The cast truncates toward zero, so 1000 pixels at density 1.5 gives 666, not 667.
      return (int) (pixels / density);
    }
    return pixels;
  }
}
