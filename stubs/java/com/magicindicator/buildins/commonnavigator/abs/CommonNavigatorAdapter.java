// Stand-in for MagicIndicator's CommonNavigatorAdapter (MagicIndicator is not served): the titles and the indicator of a CommonNavigator.
package com.magicindicator.buildins.commonnavigator.abs;

import android.content.Context;

public abstract class CommonNavigatorAdapter {
    public abstract int getCount();

    public abstract IPagerTitleView getTitleView(Context context, int index);

    public abstract IPagerIndicator getIndicator(Context context);
}
