/*
 * A scratch-off view. A foreground image is shown with an eraser icon sliding back and forth until
 * the first finger drag; after that, each drag segment cuts a stroke out of the foreground to
 * reveal a background image. Strokes go into a mask bitmap that onDraw XORs over the foreground.
 * Two seconds after a segment is drawn, a delay queue on a daemon thread moves it into a blocking
 * path queue and messages the handler, which redraws the stroke ten alpha units fainter and
 * re-queues it until the stroke is cleared, so the foreground heals.
 */
package ak.im.ui.view;

import im.utils.ConvertUtils;
import im.utils.DelayedEntry;
import im.utils.PathEntry;
import im.utils.ScreenUtils2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;

import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

@SuppressLint({"ClickableViewAccessibility", "HandlerLeak"})
public class EraserView extends View {
    private Bitmap bgBitmap = null;
    private Bitmap fgBitmap = null;
    private Bitmap eraserBitmap;
    private Bitmap brushBitmap;
    private int screenWidth;
    private int containerHeight;

    private RectF bounds;
    private PointF lastPoint = new PointF();
    private int offsetY;
    private int offsetX;

    private int fgWidth;
    private int fgHeight;

    private int eraserWidth, eraserHeight;

    private int brushWidth, brushHeight;

    // Holds stroke segments until their next fade step is due, then feeds them to pathQueue
    // through addPath.
    private DelayCache<String, PathNode> cache;
    // A FIFO guarded by queueLock. getNextPath waits on queueNotEmpty, and addPath signals it.
    private Queue<PathNode> pathQueue = new LinkedList<>();
    private Lock queueLock = new ReentrantLock();
    private Condition queueNotEmpty = queueLock.newCondition();

    private Paint xorPaint, strokePaint, clearPaint;
    private Bitmap maskBitmap = null;
    private Canvas maskCanvas = null;

    // True while the idle eraser animation runs and onDraw shows the plain foreground. The first
    // drag clears it, which ends the animation loop and switches onDraw to the mask composite.
    private boolean drawing = true;
    private boolean movingRight = true;
    private boolean needsLayout = true;
    // Once setNoShotEraserStop clears this, onDraw paints nothing and the handler stops fading
    // strokes.
    private boolean enabled = true;

    private Rect bgSrcRect = new Rect();
    private Rect bgDstRect = new Rect();
    private Rect eraserSrcRect = new Rect();
    private Rect eraserDstRect = new Rect();
    private int viewWidth;
    private int viewHeight;

    private int strokeWidth = 150;

    // Created with no looper argument, so messages are handled on the thread that builds the view.
    // An arg1 of 1 is a fade step; an arg1 of 2 only repaints after an animation tick.
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.arg1) {
                case 1:
                    PathNode node = getNextPath();
                    if (null != node && enabled) {
                        // A stroke fades by 10 alpha per step: 255, 245, and so on down to 5 over
                        // 25 steps. On the next pass 5-10 is negative, so the path is erased
                        // outright instead of being redrawn.
                        if (node.getAlpha() - 10 < 0) {
                            clearPaint.setXfermode(new PorterDuffXfermode(
                                    PorterDuff.Mode.CLEAR));
                            maskCanvas.drawPath(node.getPath(), clearPaint);     // 橡皮擦的痕迹
                        } else {
                            node.setAlpha(node.getAlpha() - 10);
                            // The old stroke is cleared first, so the fainter redraw replaces it
                            // rather than piling onto the stronger pixels. DST_OVER then draws
                            // beneath whatever the mask already holds, so overlapping newer
                            // strokes keep their higher alpha.
                            clearPaint.setXfermode(new PorterDuffXfermode(
                                    PorterDuff.Mode.CLEAR));                     // 清空擦除的痕迹
                            maskCanvas.drawPath(node.getPath(), clearPaint);
                            clearPaint.setXfermode(new PorterDuffXfermode(
                                    PorterDuff.Mode.DST_OVER));
                            clearPaint.setAlpha(node.getAlpha());
                            maskCanvas.drawPath(node.getPath(), clearPaint);     // 橡皮檫 的路径
                            // Re-scheduled with an 800 ns delay, so the next step follows almost
                            // at once, via the round trip from the daemon to the handler.
                            cache.put("0", node, 800, TimeUnit.NANOSECONDS);
                        }
                        postInvalidate();
                    }
                    break;
                case 2:
                    postInvalidate();
                    break;
                default:
            }
        }
    };

    // Every 20 ms, moves the eraser 5 px, bouncing between offsetX/2 and viewWidth-offsetX, then
    // asks the handler to repaint. The loop ends once drawing turns false.
    private Thread animThread = new Thread(new Runnable() {
        public void run() {
            while (drawing) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (movingRight) {
                    // For example, with viewWidth 1080 and offsetX 140, the eraser's left edge
                    // travels between 70 and 940.
                    if (eraserDstRect.left + 5 < viewWidth - offsetX) {
                        eraserDstRect.left += 5;
                        eraserDstRect.right = eraserDstRect.left + eraserWidth;
                    } else {
                        movingRight = false;
                        eraserDstRect.left = (viewWidth - offsetX);
                        eraserDstRect.right = eraserDstRect.left + eraserWidth;
                    }
                } else {
                    if (eraserDstRect.left - 5 > (offsetX / 2)) {
                        eraserDstRect.left -= 5;
                        eraserDstRect.right = eraserDstRect.left + eraserWidth;
                    } else {
                        movingRight = true;
                        eraserDstRect.left = offsetX / 2;
                        eraserDstRect.right = eraserDstRect.left + eraserWidth;
                    }
                }

                Message message = new Message();
                message.arg1 = 2;
                handler.sendMessage(message);
            }
        }
    });

    public EraserView(Context context, Bitmap bgBtIn, Bitmap fgBtIn, Bitmap eraserBitmapIn,
                      Bitmap brushBitmapIn, int containerHeight) {
        super(context);

        this.fgBitmap = fgBtIn;
        this.bgBitmap = bgBtIn;
        this.eraserBitmap = eraserBitmapIn;
        this.brushBitmap = brushBitmapIn;
        this.bounds = new RectF(0, 0, bgBitmap.getWidth(), bgBitmap.getHeight());
        this.cache = new DelayCache<String, PathNode>();
        this.fgHeight = fgBitmap.getHeight();
        this.fgWidth = fgBitmap.getWidth();
        this.eraserHeight = eraserBitmap.getHeight();
        this.eraserWidth = eraserBitmap.getWidth();
        this.brushHeight = brushBitmap.getHeight();
        this.brushWidth = brushBitmap.getWidth();
        this.screenWidth = ScreenUtils2.screenWidth();
        this.containerHeight = containerHeight;

        // The constructor always replaces the 150 default, choosing the width from the container
        // height: 60 dp above 1000 px, 40 dp above 600 px, and 30 dp otherwise.
        if (containerHeight > 1000) {
            strokeWidth = ConvertUtils.dip2px(60);
        } else if (containerHeight > 600) {
            strokeWidth = ConvertUtils.dip2px(40);
        } else {
            strokeWidth = ConvertUtils.dip2px(30);
        }

        computeOffsetY();
        computeOffsetX();
        initMaskCanvas();
        initPaints();
    }

    // Blocks until the queue holds a node. In this flow addPath runs before the handler message is
    // sent, so the call returns without waiting. An interrupt yields null, which the handler
    // ignores.
    private PathNode getNextPath() {
        queueLock.lock();

        PathNode node = null;
        try {
            while (pathQueue.isEmpty()) {
                queueNotEmpty.await();
            }
            node = pathQueue.poll();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }finally {
            queueLock.unlock();
        }
        return node;
    }

    private void computeOffsetX() {
        // Centres the foreground horizontally; a screen width of 1080 and an image width of 800
        // give 140.
        offsetX = (screenWidth - fgWidth) / 2;
    }

    private void layoutCursorRects() {
        bgDstRect.left = screenWidth / 3;
        // The brush is scaled to a third of the screen width, keeping its aspect ratio, and its
        // bottom sits 20 px above the foreground's bottom edge. For example, a 300x150 brush on a
        // 1080 screen becomes 360 wide and 1080*150/3/300 = 180 tall; multiplying before dividing
        // keeps that integer result exact.
        bgDstRect.top = offsetY + fgHeight - 20 - screenWidth * brushHeight / 3 / brushWidth;
        bgDstRect.right = screenWidth * 2 / 3;
        bgDstRect.bottom = bgDstRect.top + screenWidth * brushHeight / 3 / brushWidth;

        bgSrcRect.left = 0;
        bgSrcRect.top = 0;
        bgSrcRect.right = bgSrcRect.left + brushWidth;
        bgSrcRect.bottom = bgSrcRect.top + brushHeight;
    }

    private void layoutEraserRects() {
        // The eraser starts at half the horizontal offset and three eighths of the way down the
        // foreground.
        eraserDstRect.left = offsetX / 2;
        eraserDstRect.top = offsetY + fgHeight * 3 / 8;
        eraserDstRect.right = eraserDstRect.left + eraserWidth;
        eraserDstRect.bottom = eraserDstRect.top + eraserHeight;

        eraserSrcRect.left = 0;
        eraserSrcRect.top = 0;
        eraserSrcRect.right = eraserSrcRect.left + eraserWidth;
        eraserSrcRect.bottom = eraserSrcRect.top + eraserHeight;
    }

    private void computeOffsetY() {
        offsetY = (containerHeight - fgHeight) / 2;
    }

    private void initMaskCanvas() {
        if (bounds != null) {
            // The mask matches the background bitmap's size and is drawn at the same offsets, so
            // touch points shifted by those offsets land on the matching pixels.
            int maskWidth = (int) bounds.width();
            int maskHeight = (int) bounds.height();

            if (maskBitmap == null) {
                maskBitmap = Bitmap.createBitmap(maskWidth, maskHeight,
                        Bitmap.Config.ARGB_8888);
            }
        }
        if (maskBitmap != null) {
            maskCanvas = new Canvas(maskBitmap);
        }
        maskCanvas.drawColor(Color.TRANSPARENT);
    }

    private Paint configurePaint(Paint paint) {
        paint = (paint == null) ? new Paint() : paint;

        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setColor(0xFF000000);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(strokeWidth);

        return paint;
    }

    private void initPaints() {
        clearPaint = configurePaint(clearPaint);
        strokePaint = configurePaint(strokePaint);

        xorPaint = new Paint();
        // XOR leaves a pixel transparent where both the foreground and an opaque mask stroke cover
        // it, which is how onDraw punches the holes.
        xorPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.XOR));
    }

    public void addPath(PathNode node) {
        queueLock.lock();
        // A null node is not queued, but waiters are still signalled.
        if (null != node) {
            pathQueue.add(node);
        }
        queueNotEmpty.signal();
        queueLock.unlock();
    }

    public void bitmapRecycle() {
        // Interrupting the daemon makes its take call throw, which ends daemonCheck before the
        // bitmaps are released.
        cache.daemonThread.interrupt();
        if (bgBitmap != null) {
            bgBitmap.recycle();
            bgBitmap = null;
        }
        if (fgBitmap != null) {
            fgBitmap.recycle();
            fgBitmap = null;
        }
        if (maskBitmap != null) {
            maskBitmap.recycle();
            maskBitmap = null;
        }
        if (eraserBitmap != null) {
            eraserBitmap.recycle();
            eraserBitmap = null;
        }
        if (brushBitmap != null) {
            brushBitmap.recycle();
            brushBitmap = null;
        }
    }

    protected void onDraw(Canvas canvas) {
        if (null != fgBitmap && enabled) {
            // Before the first drag, shows the foreground plus the moving eraser icon.
            if (drawing) {
                canvas.drawBitmap(fgBitmap, offsetX, offsetY, null);
                canvas.drawBitmap(eraserBitmap, eraserSrcRect, eraserDstRect, null);
            } else {
                canvas.drawBitmap(bgBitmap, offsetX, offsetY, null);

                // The separate layer confines the XOR to the foreground and the mask. Cut-out
                // pixels become transparent in the layer, so the background drawn beneath shows
                // through once restoreToCount composites the layer.
                final int sc = canvas.saveLayer(offsetX, offsetY, offsetX + bgBitmap.getWidth(), offsetY + bgBitmap.getHeight(), null);
                canvas.drawBitmap(fgBitmap, offsetX, offsetY, null);
                canvas.drawBitmap(maskBitmap, offsetX, offsetY, xorPaint);
                canvas.restoreToCount(sc);
            }

            // The brush cursor is drawn in both states.
            canvas.drawBitmap(brushBitmap, bgSrcRect, bgDstRect, null);
        }

        super.onDraw(canvas);
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);
        // A Thread can be started only once, and needsLayout keeps later measure passes from
        // laying out the rects again or restarting it. The layout uses offsets already computed in
        // the constructor.
        if (!animThread.isAlive() && needsLayout) {
            needsLayout = false;
            layoutEraserRects();
            layoutCursorRects();
            animThread.start();
        }
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Touch points are kept in bitmap coordinates by subtracting the offsets.
                lastPoint.set(event.getX() - offsetX, event.getY() - offsetY);
                break;
            case MotionEvent.ACTION_MOVE:
                // The first drag stops the idle animation and switches onDraw to the masked view.
                drawing = false;
                Path path = new Path();
                path.moveTo(lastPoint.x, lastPoint.y);
                path.lineTo(event.getX() - offsetX, event.getY() - offsetY);
                // Each move draws only the segment since the last point, at full opacity. That
                // segment becomes its own PathNode, which starts fading after two seconds.
                maskCanvas.drawPath(path, strokePaint);
                PathNode mPathNode = new PathNode(255, path);
                cache.put("0", mPathNode, 2, TimeUnit.SECONDS);
                lastPoint.set(event.getX() - offsetX, event.getY() - offsetY);
                invalidate();
                break;
        }

        // Returning true claims the gesture, so ACTION_MOVE events keep arriving after
        // ACTION_DOWN.
        return true;
    }

    public void setNoShotEraserStop() {
        enabled = false;
        drawing = false;
    }

    // Cache
    private class DelayCache<K, V> {
        /**
         * DelayQueue.take returns an entry only once its delay has elapsed, so the daemon waits
         * until the next stroke is due.
         */
        private DelayQueue<DelayedEntry> delayQueue;
        private Thread daemonThread;

        public DelayCache() {
            delayQueue = new DelayQueue();
            Runnable daemonTask = new Runnable() {
                public void run() {
                    daemonCheck();
                }
            };
            daemonThread = new Thread(daemonTask);
            // As a daemon thread, it does not keep the process alive.
            daemonThread.setDaemon(true);
            daemonThread.setName("Cache Daemon");
            daemonThread.start();
        }

        private void daemonCheck() {
            try {
                for (; ; ) {
                    // Each due entry is moved into pathQueue and paired with one fade message, so
                    // the handler's poll finds a node waiting. Nodes come out in FIFO order, not
                    // necessarily as this node.
                    DelayedEntry delayedEntry = delayQueue.take();
                    if (null != delayedEntry) {
                        PathEntry pathEntry = (PathEntry) delayedEntry.getItem();
                        addPath((PathNode) pathEntry.getPathValue());
                        Message message = new Message();
                        message.arg1 = 1;
                        handler.sendMessage(message);
                    }
                }
            } catch (InterruptedException e) {
            }
        }

        public void put(String key, EraserView.PathNode value, long duration, TimeUnit unit) {
            // Delays are converted to nanoseconds before the node is wrapped; for example, 2
            // seconds becomes 2,000,000,000.
            duration = TimeUnit.NANOSECONDS.convert(duration, unit);
            DelayedEntry<K, V> entry = new DelayedEntry(new PathEntry(key, value),
                    duration);
            delayQueue.put(entry);
        }
    }

    // 保存滑动路径
    private class PathNode {
        /**
         * A stroke segment with its current mask alpha, which starts at 255 on touch and drops by
         * 10 per fade step.
         */
        Path path;
        int alpha;

        public PathNode(int alpha, Path path) {
            this.alpha = alpha;
            this.path = path;
        }

        public int getAlpha() {
            return this.alpha;
        }

        public Path getPath() {
            return this.path;
        }

        public void setAlpha(int alpha) {
            this.alpha = alpha;
        }

        public void setPath(Path path) {
            this.path = path;
        }
    }
}
