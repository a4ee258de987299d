/*
 * Switches a title TextView between a normal and a selected look (colour, plus pixel text size
 * when one is set) on callbacks from the pager indicator. onSelected and onDeselected set the
 * settled look, while onLeave and onEnter flip it at the halfway point of a swipe. The looks come
 * from the setters, which should run before the title is first shown.
 */
package ak.im.ui.view;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import com.magicindicator.buildins.commonnavigator.abs.IPagerTitleView;

/**
 * A tab title that shows the selected colour and text size while its page is selected, and
 * flips between the normal and selected looks halfway through a swipe.
 */
public class ColorFlipPagerTitleView extends TextView implements IPagerTitleView {
    /**
     * Colours stay 0 (fully transparent) until their setters run.
     */
    private int normalColor;
    private int selectedColor;
    /**
     * A size of 0 or less means the text size is left alone.
     */
    private float normalTextSize;
    private float selectedTextSize;

    public ColorFlipPagerTitleView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setSingleLine();
    }

    @Override
    public void onSelected(int index, int totalCount) {
        setLook(true);
    }

    @Override
    public void onDeselected(int index, int totalCount) {
        setLook(false);
    }

    @Override
    public void onLeave(int index, int totalCount, float leavePercent, boolean leftToRight) {
        // The page being left keeps its selected look below half, e.g. 0.3 stays selected and 0.6
        // turns normal.
        setLook(leavePercent < 0.5f);
    }

    @Override
    public void onEnter(int index, int totalCount, float enterPercent, boolean leftToRight) {
        // At exactly 0.5 the page being left already counts as normal and this one as selected, so
        // two titles never look selected at once.
        setLook(enterPercent >= 0.5f);
    }

    private void setLook(boolean selected) {
        setTextColor(selected ? selectedColor : normalColor);
        float size = selected ? selectedTextSize : normalTextSize;
        // Sizes are applied in pixels to match the setters; an unset size keeps whatever size the
        // view had.
        if (size > 0) setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }

    public int getNormalColor() {
        return normalColor;
    }

    public void setNormalColor(int normalColor) {
        this.normalColor = normalColor;
    }

    public int getSelectedColor() {
        return selectedColor;
    }

    public void setSelectedColor(int selectedColor) {
        this.selectedColor = selectedColor;
    }

    public float getNormalTextSize() {
        return normalTextSize;
    }

    /** In pixels. */
    public void setNormalTextSize(float normalTextSize) {
        this.normalTextSize = normalTextSize;
    }

    public float getSelectedTextSize() {
        return selectedTextSize;
    }

    /** In pixels. */
    public void setSelectedTextSize(float selectedTextSize) {
        this.selectedTextSize = selectedTextSize;
    }
}
