package ak.im.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import app.ids.ColorRes;

/**
 * An image in a chat bubble: rounded corners, with one corner left square on the side the bubble
 * points to. Corner type 1 squares the top left (received), 2 the top right (sent), 3 none.
 */
public class RoundImageView extends ImageView {
    private final Path clip = new Path();
    private final RectF rect = new RectF();
    private final float radius;
    private int mCornerType = 3;
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean mBorderExist;

    public RoundImageView(Context context) {
        this(context, null);
    }

    public RoundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        radius = 8 * context.getResources().getDisplayMetrics().density;
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
        borderPaint.setColor(ContextCompat.getColor(context, ColorRes.title_bg));
    }

    /** Whether a border is drawn round the image (the picked one of a row of thumbnails). */
    public void setMBorderExist(boolean borderExist) {
        if (mBorderExist != borderExist) {
            mBorderExist = borderExist;
            invalidate();
        }
    }

    /** The opacity of the image itself, 0 to 1; the border stays opaque. */
    public void setContentAlpha(float alpha) {
        setImageAlpha(Math.round(alpha * 255));
    }

    public void setMCornerType(int cornerType) {
        if (mCornerType != cornerType) {
            mCornerType = cornerType;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float topLeft = mCornerType == 1 ? 0 : radius;
        float topRight = mCornerType == 2 ? 0 : radius;
        float[] radii = {topLeft, topLeft, topRight, topRight, radius, radius, radius, radius};
        clip.reset();
        rect.set(0, 0, getWidth(), getHeight());
        clip.addRoundRect(rect, radii, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(clip);
        super.onDraw(canvas);
        canvas.restore();
        if (mBorderExist) {
            canvas.drawPath(clip, borderPaint);
        }
    }
}
