/*
 * Draws a filled black speech bubble: a rounded rectangle with a small downward tail centred on
 * its bottom edge. The bottom 25 pixels of the bounds are left for the tail, and the corner radius
 * is 4 dp taken from the system display density. Alpha and color filter calls have no effect.
 */
package ak.im.ui.view;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import androidx.annotation.Nullable;

public class BubbleDrawable extends Drawable{
    private Paint paint;
    private Path bubblePath;
    public BubbleDrawable() {
        paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        bubblePath = new Path();
    }

    @Override
    public void draw(Canvas canvas) {
        int width = getBounds().width();
        // The body stops 25 pixels above the bottom, so the tail, which runs from height down to
        // height+25, ends exactly at the bottom of the bounds.
        int height = getBounds().height()-25;
        float radius = Resources.getSystem().getDisplayMetrics().density*4;
        bubblePath.reset();
        bubblePath.moveTo(radius,0);
        bubblePath.lineTo(width-radius,0);
        bubblePath.arcTo(new RectF(width-2*radius,0,width,2*radius),-90,90);
        bubblePath.lineTo(width,radius);
        bubblePath.lineTo(width,height-radius);
        bubblePath.arcTo(new RectF(width-2*radius,height-2*radius,width,height),0,90);
        // The tail's base is 20 pixels wide with its tip at (width-20)/2+10. For example, width
        // 200 gives a base from x 110 to 90 and the tip at x 100.
        bubblePath.lineTo((width-20)/2+20,height);
        bubblePath.lineTo((width-20)/2+10,height+25);
        bubblePath.lineTo((width-20)/2,height);
        bubblePath.lineTo(radius,height);
        bubblePath.arcTo(new RectF(0,height-2*radius,2*radius,height),90,90);
        bubblePath.lineTo(0,radius);
        bubblePath.arcTo(new RectF(0,0,2*radius,2*radius),180,90);
        bubblePath.close();
        canvas.drawPath(bubblePath, paint);
    }

    @Override
    public void setAlpha(int alpha) {

    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {

    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
