/*
 * Draws a filled, anti-aliased light-blue rounded rectangle with a triangular pointer on its right
 * edge, forming a speech-bubble background. The body spans the bounds' width minus 20 pixels, and
 * the pointer tip reaches into those last 20 pixels. setAlpha and setColorFilter do nothing, so
 * the fill colour stays fixed.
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class BubbleDrawable2 extends Drawable {
    private Paint paint;
    private Path path;

    public BubbleDrawable2() {
        paint = new Paint();
        paint.setColor(Color.parseColor("#D6F1FF"));
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        path = new Path();
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        // The rightmost 20 pixels are left outside the body for the pointer, whose tip sits at
        // width + 20.
        int width = getBounds().width() - 20;
        int height = getBounds().height();
        float scaledDensity = Resources.getSystem().getDisplayMetrics().density;
        int padding = 4;
        // The corner radius is 4dp: at density 2.0 this gives r = 8 px, and each corner arc uses a
        // 16 px square.
        float r = padding * scaledDensity;
        float noticeX = width + 20;
        // The pointer is 30 px tall and vertically centred: with height 100, noticeY is 35, the
        // tip is at y 50 and the edge resumes at y 65.
        float noticeY = (height - 30) / 2.0f;
        float cornor = r * 2.0f;
        // The Path is reused across draw calls, so it must be cleared before the outline is traced
        // again.
        path.reset();
        path.moveTo(r, 0);
        path.lineTo(width - r, 0);
        path.arcTo(new RectF(width - cornor, 0, width, cornor), -90, 90);
        path.lineTo(width, r);
        path.lineTo(width, noticeY);
        path.lineTo(noticeX, noticeY + 15);
        path.lineTo(width, noticeY + 30);
        path.lineTo(width, height - r);
        path.arcTo(new RectF(width - cornor, height - cornor, width, height), 0, 90);
        path.lineTo(r, height);
        path.arcTo(new RectF(0, height - cornor, cornor, height), 90, 90);
        path.lineTo(0, r);
        path.arcTo(new RectF(0, 0, cornor, cornor), 180, 90);
        path.close();
        canvas.drawPath(path, paint);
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
