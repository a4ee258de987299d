package ak.im.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image in a chat bubble: rounded corners, with one corner left square on the side the bubble
 * points to. Corner type 1 squares the top left (received), 2 the top right (sent), 3 none.
 */
public class RoundImageView extends ImageView {
    private final Path clip = new Path();
    private final RectF rect = new RectF();
    private final float radius;
    private int mCornerType = 3;

    public RoundImageView(Context context) {
        this(context, null);
    }

    public RoundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        radius = 8 * context.getResources().getDisplayMetrics().density;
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
    }
}
