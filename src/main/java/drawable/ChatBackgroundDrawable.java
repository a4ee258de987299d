package drawable;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * The background of a group chat with a watermark: the background bitmap stretched over the
 * bounds, with the watermark text (the user's name and phone end) repeated in slanted rows over
 * it, faint enough that the messages stay readable.
 */
public class ChatBackgroundDrawable extends Drawable {
    private static final float ANGLE = -30f;
    private final Bitmap background;
    private final String watermark;
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ChatBackgroundDrawable(Context context, Bitmap background, String watermark) {
        this.background = background;
        this.watermark = watermark == null ? "" : watermark;
        textPaint.setColor(Color.argb(40, 0, 0, 0));
        textPaint.setTextSize(14 * context.getResources().getDisplayMetrics().scaledDensity);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        if (background != null && !background.isRecycled()) {
            canvas.drawBitmap(background, null, bounds, bitmapPaint);
        }
        if (watermark.isEmpty()) {
            return;
        }
        float textWidth = textPaint.measureText(watermark);
        float stepX = textWidth * 1.5f;
        float stepY = textPaint.getTextSize() * 6;
        // Rotated about the centre, the rows must cover the corners too, so the grid spans the
        // diagonal in both directions.
        float diagonal = (float) Math.hypot(bounds.width(), bounds.height());
        canvas.save();
        canvas.rotate(ANGLE, bounds.exactCenterX(), bounds.exactCenterY());
        for (float y = bounds.exactCenterY() - diagonal; y < bounds.exactCenterY() + diagonal; y += stepY) {
            for (float x = bounds.exactCenterX() - diagonal; x < bounds.exactCenterX() + diagonal; x += stepX) {
                canvas.drawText(watermark, x, y, textPaint);
            }
        }
        canvas.restore();
    }

    @Override
    public void setAlpha(int alpha) {
        bitmapPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        bitmapPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
