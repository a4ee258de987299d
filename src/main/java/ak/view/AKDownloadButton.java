package ak.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A button that doubles as a progress bar: in state 1 (downloading) it fills from the left with
 * the progress and shows the progress text; in state 0 (normal) it shows its current text.
 */
public class AKDownloadButton extends TextView {
    public static final int STATE_NORMAL = 0;
    public static final int STATE_DOWNLOADING = 1;
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int state = STATE_NORMAL;
    private float progress = 0;

    public AKDownloadButton(Context context) {
        this(context, null);
    }

    public AKDownloadButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        progressPaint.setColor(0x553C8CE7);
        setTextColor(Color.BLACK);
    }

    public void setState(int state) {
        this.state = state;
        invalidate();
    }

    public void setCurrentText(CharSequence text) {
        setText(text);
    }

    /**
     * progress in percent (0 to 100); the text shows as text followed by the percentage.
     */
    public void setProgressText(String text, float progress) {
        this.progress = Math.max(0, Math.min(100, progress));
        setText((text == null ? "" : text) + (int) this.progress + "%");
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (state == STATE_DOWNLOADING) {
            canvas.drawRect(0, 0, getWidth() * progress / 100f, getHeight(), progressPaint);
        }
        super.onDraw(canvas);
    }
}
