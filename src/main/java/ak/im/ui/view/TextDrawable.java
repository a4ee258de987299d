/*
 * Builds a StaticLayout of the text lazily, at the width the text needs on one line, and reuses it
 * until the text, size or alignment changes; each of those setters discards it. The intrinsic size
 * and the drawing both come from this one layout.
 */
package ak.im.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.TypedValue;

/**
 * A drawable that draws a line of text, for text chips in an input field. Its minimum width is
 * the text's width; the text is centred vertically in the bounds.
 */
public class TextDrawable extends Drawable {
    private final Context context;
    private final TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
    private CharSequence text = "";
    private Layout.Alignment alignment = Layout.Alignment.ALIGN_NORMAL;
    /**
     * Null means the layout is out of date; layout() rebuilds it on its next call.
     */
    private StaticLayout layout;

    public TextDrawable(Context context) {
        this.context = context;
        paint.density = context.getResources().getDisplayMetrics().density;
    }

    public void setText(CharSequence text) {
        this.text = text == null ? "" : text;
        layout = null;
        invalidateSelf();
    }

    /**
     * Text size in sp.
     */
    public void setTextSize(float size) {
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size,
                context.getResources().getDisplayMetrics()));
        layout = null;
        invalidateSelf();
    }

    public void setTextColor(int color) {
        // The layout draws with this same paint, so it keeps its line breaks and still picks up
        // the new colour.
        paint.setColor(color);
        invalidateSelf();
    }

    public void setTextAlign(Layout.Alignment align) {
        alignment = align;
        layout = null;
        invalidateSelf();
    }

    private StaticLayout layout() {
        if (layout == null) {
            // Rounded up so the text fits on one line, e.g. 42.3 px becomes 43; an empty text
            // measures 0, and the layout is still given a width of 1.
            int width = (int) Math.ceil(Layout.getDesiredWidth(text, paint));
            layout = StaticLayout.Builder.obtain(text, 0, text.length(), paint, Math.max(1, width))
                    .setAlignment(alignment).build();
        }
        return layout;
    }

    @Override
    public int getIntrinsicWidth() {
        return layout().getWidth();
    }

    @Override
    public int getMinimumWidth() {
        return getIntrinsicWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return layout().getHeight();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        StaticLayout l = layout();
        canvas.save();
        // The text starts at the left bound and is centred vertically: bounds 60 px high with 40
        // px of text give a 10 px offset from the top.
        canvas.translate(b.left, b.top + (b.height() - l.getHeight()) / 2f);
        l.draw(canvas);
        canvas.restore();
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Translucent because the text covers only part of its bounds.
        return PixelFormat.TRANSLUCENT;
    }
}
