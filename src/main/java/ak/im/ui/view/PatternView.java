/*
 * Keeps the joined dots in one list, filled by the touch handler and painted by onDraw. Dots are
 * numbered 0 to 8 row by row, and each dot's position is recomputed from the current size on every
 * use, so the grid always fits the smaller side. A gesture clears the list on touch down, adds
 * each new dot the finger comes near and reports to the listener on lift. The list and its drawing
 * then stay until the next touch down or clearPattern.
 */
package ak.im.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A 3 x 3 grid of dots for drawing an unlock pattern. Dragging joins the dots passed over; when
 * the finger lifts with at least one dot joined, the listener is told and getPattern gives the
 * dots' numbers (1 to 9) in order.
 */
public class PatternView extends View {
    public interface OnPatternDetectedListener {
        void onPatternDetected();
    }

    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Dot numbers 0 to 8 in the order joined, each at most once.
     */
    private final List<Integer> pattern = new ArrayList<>();
    private OnPatternDetectedListener listener;
    private float touchX;
    private float touchY;

    public PatternView(Context context) {
        this(context, null);
    }

    public PatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
        dotPaint.setColor(Color.GRAY);
        linePaint.setColor(0xFF3C8CE7);
        linePaint.setStrokeWidth(6 * context.getResources().getDisplayMetrics().density);
    }

    public void setOnPatternDetectedListener(OnPatternDetectedListener listener) {
        this.listener = listener;
    }

    public void clearPattern() {
        pattern.clear();
        invalidate();
    }

    public String getPattern() {
        StringBuilder sb = new StringBuilder();
        // Shifts each dot by one: dots 0, 1, 2 and 4 (the top row, then the centre) give "1235".
        for (int dot : pattern) sb.append(dot + 1);
        return sb.toString();
    }

    private float cellSize() {
        // Cells are square and sized by the smaller side; e.g. a 300 by 450 view has 100 px cells
        // and the grid fills its top 300 px.
        return Math.min(getWidth(), getHeight()) / 3f;
    }

    private float centerX(int dot) {
        // Column is dot % 3 and row is dot / 3; with 100 px cells, dot 5 sits at column 2, row 1,
        // centred at (250, 150).
        return cellSize() * (dot % 3 + 0.5f);
    }

    private float centerY(int dot) {
        return cellSize() * (dot / 3 + 0.5f);
    }

    private int dotAt(float x, float y) {
        float cell = cellSize();
        for (int dot = 0; dot < 9; dot++) {
            // A touch counts within 0.3 of a cell from a centre, 30 px for 100 px cells; centres
            // are a whole cell apart, so at most one dot matches.
            if (Math.hypot(x - centerX(dot), y - centerY(dot)) < cell * 0.3f) return dot;
        }
        return -1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        touchX = event.getX();
        touchY = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pattern.clear();
                // fall through: the first dot may be under the finger already
            case MotionEvent.ACTION_MOVE:
                int dot = dotAt(touchX, touchY);
                // A dot already joined is skipped, so passing over it again changes nothing.
                if (dot >= 0 && !pattern.contains(dot)) pattern.add(dot);
                break;
            case MotionEvent.ACTION_UP:
                // A lift with no dot joined is ignored, so a tap between dots never reports an
                // empty pattern.
                if (!pattern.isEmpty() && listener != null) listener.onPatternDetected();
                break;
            default:
                break;
        }
        invalidate();
        // Consuming every event, the down included, keeps the rest of the gesture coming to this
        // view.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Dots are drawn at a tenth of a cell, 10 px for 100 px cells, well inside the 30 px touch
        // area.
        float radius = cellSize() * 0.1f;
        for (int dot = 0; dot < 9; dot++) {
            dotPaint.setColor(pattern.contains(dot) ? 0xFF3C8CE7 : Color.GRAY);
            canvas.drawCircle(centerX(dot), centerY(dot), radius, dotPaint);
        }
        // Lines join consecutive dots in the order they were joined; none follows the finger
        // itself.
        for (int i = 1; i < pattern.size(); i++) {
            canvas.drawLine(centerX(pattern.get(i - 1)), centerY(pattern.get(i - 1)),
                    centerX(pattern.get(i)), centerY(pattern.get(i)), linePaint);
        }
    }
}
