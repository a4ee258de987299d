package display;

import android.content.Context;

/** Dimensions for the screens: DensityUtils under the name the list adapters use. */
public class DisplayUtil {

    public static int dipToPx(Context context, float dip) {
        return im.utils.DensityUtils.dipToPx(context, dip);
    }
}
