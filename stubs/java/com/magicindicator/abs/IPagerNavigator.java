// Stand-in for MagicIndicator's IPagerNavigator (MagicIndicator is not served): what a MagicIndicator shows and drives.
package com.magicindicator.abs;

public interface IPagerNavigator {
    void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

    void onPageSelected(int position);

    void onPageScrollStateChanged(int state);

    void onAttachToMagicIndicator();
}
