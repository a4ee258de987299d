// Stand-in for MagicIndicator's UIUtil (MagicIndicator is not served): dp to pixels.
package com.magicindicator.buildins;

import android.content.Context;

public final class UIUtil {
    public static int dip2px(Context context, double dpValue) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * density + 0.5);
    }
}
