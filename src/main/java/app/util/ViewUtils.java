/*
 * Static view helpers: three set a view's visibility and do nothing for a null view, and dp2px
 * turns density-independent pixels into whole pixels using the context's display density.
 */
package app.util;

import android.content.Context;
import android.view.View;

/** Visibility and size helpers for views. */
public class ViewUtils {

    public static void gone(View view) {
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }

    public static void visible(View view) {
        if (view != null) {
            view.setVisibility(View.VISIBLE);
        }
    }

    public static void invisible(View view) {
        if (view != null) {
            view.setVisibility(View.INVISIBLE);
        }
    }

    /** {@code dp} density-independent pixels in pixels, rounded. */
    public static int dp2px(float dp, Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds positive values to the nearest pixel: 10dp at density
        // 2.75 gives 27.5 + 0.5, cast to 28.
        return (int) (dp * density + 0.5f);
    }
}
