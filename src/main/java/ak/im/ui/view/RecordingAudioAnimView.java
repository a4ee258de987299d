/*
 * changeLevel stores a clamped level and asks for a redraw, and onDraw paints seven bars from the
 * bottom up, lighting those below the level.
 */
package ak.im.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The volume meter shown while recording: a column of bars, lit from the bottom up to the level
 * last given to changeLevel (0 to 7).
 */
public class RecordingAudioAnimView extends View {
    private static final int BARS = 7;
    private final Paint onPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint offPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int level = 0;

    public RecordingAudioAnimView(Context context) {
        this(context, null);
    }

    public RecordingAudioAnimView(Context context, AttributeSet attrs) {
        super(context, attrs);
        onPaint.setColor(Color.WHITE);
        offPaint.setColor(0x55FFFFFF);
    }

    public void changeLevel(int level) {
        // Clamped to 0 to 7: changeLevel(10) lights all seven bars and changeLevel(-2) none.
        this.level = Math.max(0, Math.min(BARS, level));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Each bar gets a seventh of the height and fills its lower 60 percent, leaving a gap; at
        // 140 px high, bar 0 spans 128 to 140 and bar 6 spans 8 to 20.
        float slot = getHeight() / (float) BARS;
        for (int i = 0; i < BARS; i++) {
            float bottom = getHeight() - i * slot;
            // Bars widen going up, from a seventh of the width for the bottom bar to the full
            // width for the top one.
            float width = getWidth() * (i + 1) / (float) BARS;
            // Bar i is lit when i is below the level, so level 3 lights bars 0 to 2.
            canvas.drawRect(0, bottom - slot * 0.6f, width, bottom, i < level ? onPaint : offPaint);
        }
    }
}
