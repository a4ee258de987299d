/*
 * getItemOffsets reserves config.height pixels under every item, and above the first adapter item
 * when showTopDivider is true, and onDraw paints the divider colour into that reserved space
 * between the list's padding and the Factory's insets. The Factory is the decoration's
 * configuration itself: build returns the same object, and height and insets are read on every
 * layout and draw, while the colour is resolved once in the constructor.
 */
package ak.im.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A divider line below each item of a vertical RecyclerView (and above the first one when
 * showTopDivider is set), in a colour resource, with left and right insets in pixels.
 */
public class RecyclerViewItemDecoration extends RecyclerView.ItemDecoration {
    /**
     * Read in getItemOffsets and onDraw, so a change takes effect from the next layout and draw.
     */
    public boolean showTopDivider = false;
    private final Paint paint = new Paint();
    private final Factory config;

    /**
     * Builder of a divider: colour resource (0 for the default grey), height, and insets.
     */
    public static class Factory {
        private int color = 0;
        /**
         * Height defaults to 1 px; it is both the line's thickness and the gap reserved below each
         * item.
         */
        private int height = 1;
        private int marginLeft = 0;
        private int marginRight = 0;

        public static Factory newBuilder() {
            return new Factory();
        }

        /**
         * A 1 px divider inset by 16 dp on the left.
         */
        public static Factory defaultBuilder(Context context) {
            // 16 dp in pixels, truncated: density 2 gives 32.
            return new Factory().setMarginLeft((int) (16 * context.getResources().getDisplayMetrics().density));
        }

        public static Factory defaultZeroMarginBuilder() {
            return new Factory();
        }

        public Factory setColor(int colorRes) {
            color = colorRes;
            return this;
        }

        public Factory setHeight(int px) {
            height = px;
            return this;
        }

        public Factory setMarginLeft(int px) {
            marginLeft = px;
            return this;
        }

        public Factory setMarginRight(int px) {
            marginRight = px;
            return this;
        }

        public Factory build() {
            // Returns the same Factory, so later setter calls on it still change a decoration
            // built from it, apart from the colour.
            return this;
        }
    }

    public RecyclerViewItemDecoration(Context context, Factory config) {
        this.config = config;
        // The colour is resolved once here, so changing the Factory's colour afterwards has no
        // effect.
        paint.setColor(config.color == 0 ? 0xFFE5E5E5 : ContextCompat.getColor(context, config.color));
    }

    public RecyclerViewItemDecoration(Context context, int colorRes, int heightPx) {
        // No insets: the divider spans the list's padded width.
        this(context, Factory.newBuilder().setColor(colorRes).setHeight(heightPx));
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // Position 0 is the first adapter item, not the first child on screen; a child whose
        // adapter position is unknown gets only the bottom gap.
        outRect.set(0, showTopDivider && position == 0 ? config.height : 0, 0, config.height);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // Horizontal bounds are the same for every divider: inside the list padding, then inset by
        // the margins.
        int left = parent.getPaddingLeft() + config.marginLeft;
        int right = parent.getWidth() - parent.getPaddingRight() - config.marginRight;
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int bottom = child.getBottom();
            // Drawn into the gap getItemOffsets left below the child.
            c.drawRect(left, bottom, right, bottom + config.height, paint);
            if (showTopDivider && parent.getChildAdapterPosition(child) == 0) {
                // The top divider fills the gap reserved above the first item.
                c.drawRect(left, child.getTop() - config.height, right, child.getTop(), paint);
            }
        }
    }
}
