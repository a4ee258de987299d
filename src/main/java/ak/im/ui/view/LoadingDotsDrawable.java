/*
 * Draws three dots in a row whose opacity rises and falls one after another. A ValueAnimator
 * serves only as a clock: its update listener measures time since the animation started,
 * recomputes each dot's colour, then invalidates so draw repaints. The animation starts whenever
 * the bounds change and restarts itself at each end until it is stopped.
 */
package ak.im.ui.view;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.animation.AccelerateDecelerateInterpolator;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class LoadingDotsDrawable extends Drawable {
    /**
     * All three dots keep the same RGB part; only the leading alpha byte is recomputed while
     * animating.
     */
    private int firstColor = Color.parseColor("#0024272A");
    private int secondColor = Color.parseColor("#0024272A");
    private int thirdColor = Color.parseColor("#0024272A");
    private ValueAnimator animator;
    private boolean stopped = false;
    long startTime = 0;
    private Paint paint = new Paint();
    private int dotsAlpha = 255;
    private Rect bounds = new Rect();

    public LoadingDotsDrawable() {
        animator = ValueAnimator.ofArgb(firstColor, secondColor, thirdColor);
        animator.setDuration(1400);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                long now = System.currentTimeMillis();
                // timeRange counts 10 ms steps since start. The windows overlap: dot 1 animates
                // over 0 to 60, dot 2 over 20 to 80 and dot 3 over 40 to 100, each starting 200 ms
                // after the previous. The rest of the 1400 ms cycle leaves the colours unchanged.
                long timeRange = (now - startTime) / 10;
                if(timeRange <= 60){
                    firstColor = computeColor(timeRange,firstColor,1);
                }
                if(timeRange >= 20 && timeRange <= 80){
                    secondColor = computeColor(timeRange,secondColor,2);
                }
                if(timeRange >= 40 && timeRange <= 100){
                    thirdColor = computeColor(timeRange,thirdColor,3);
                }
                invalidateSelf();
            }
        });
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                startTime = System.currentTimeMillis();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Each finished cycle starts a new one, and a fresh start resets startTime, until
                // stopped is set.
                if (stopped) return;
                animator.setIntValues(firstColor, secondColor, thirdColor, firstColor);
                animator.start();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

    }

    /**
     * Alpha rises linearly from 0 to 255 over the 20 steps before point * 20, then falls back to 0
     * over the next 40. Dot 1 at timeRange 10 gives 255 * 10 / 20 = 127, hex 7f; dot 2 at 50 gives
     * 255 * 30 / 40 = 191, hex bf. Single-digit hex values get a leading zero so the colour keeps
     * eight hex digits.
     */
    private int computeColor(long timeRange, int color, int point) {

        int animColor = color;
        if(timeRange <= point * 20){
            long value = 255 * (timeRange - ((point - 1)*20)) / 20;
            String valStr = Long.toHexString(value).length() < 2 ?
                    "0" + Long.toHexString(value) : Long.toHexString(value);
            animColor = Color.parseColor("#" + valStr + "24272A");
        }
        else{
            long value = 255 * (40 - (timeRange - (point*20))) / 40;
            String valStr = Long.toHexString(value).length() < 2 ?
                    "0" + Long.toHexString(value) : Long.toHexString(value);
            animColor = Color.parseColor("#" + valStr + "24272A");
        }
        return animColor;
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        bounds.set(getBounds());
        // We will try to fit all 3 dots on screen, with equal space around the dots
        // Radius of each circle is height / 4
        float radius = bounds.height() / 4.0f;
        // With height 20 the radius is 5, and the centres sit 10, 25 and 40 pixels from the left
        // edge: gaps of 5, 10 and 15 pixels plus one, three and five radii.
        float pX = bounds.left;
        float pY = bounds.centerY();

        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true); // 设置画笔的锯齿效果
        // draw the first dot
        paint.setColor(firstColor);
        // setColor also sets the alpha, so setAlpha must follow it. The dot's own alpha is scaled
        // by the level from setAlpha, e.g. 191 * 128 / 255 = 95.
        paint.setAlpha(Color.alpha(firstColor) * dotsAlpha / 255);
        canvas.drawCircle(pX + 5.0f + radius, pY, radius, paint);
        // draw the second dot
        paint.setColor(secondColor);
        paint.setAlpha(Color.alpha(secondColor) * dotsAlpha / 255);
        canvas.drawCircle(pX + 10.0f + radius * 3, pY, radius, paint);
        // draw the third dot
        paint.setColor(thirdColor);
        paint.setAlpha(Color.alpha(thirdColor) * dotsAlpha / 255);
        canvas.drawCircle(pX + 15.0f + radius * 5, pY, radius, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        dotsAlpha = alpha;
    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    protected void onBoundsChange(Rect b) {
        super.onBoundsChange(b);
        // Any bounds change restarts the cycle. The animator's values do not feed the colours,
        // which come only from elapsed time.
        animator.setIntValues(firstColor, secondColor, thirdColor, firstColor);
        animator.start();
    }

    /**
     * Setting this to true lets the running cycle finish and only blocks the restart in
     * onAnimationEnd.
     */
    public void setStopAnimator(boolean stopAnimator) {
        this.stopped = stopAnimator;
    }

    public void stopAnimation() {
        // The flag is set before cancel because cancelling also delivers onAnimationEnd, which
        // would otherwise start the animator again.
        stopped = true;
        animator.cancel();
    }
}
