/*
 * Draws the button as usual. When the count is positive it then paints a red circle with the white
 * count centred in it. The circle's radius equals the text size, 10 dp in pixels.
 */
package ak.im.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.RadioButton;

/**
 * A tab button that draws an unread count in a red circle at its top right corner. Counts above
 * 99 show as "99+"; 0 or less draws nothing.
 */
public class BadgeRadioButton extends RadioButton {
    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int badgeNumber = 0;

    public BadgeRadioButton(Context context) {
        // Delegates so that both constructors set up the paints.
        this(context, null);
    }

    public BadgeRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        circlePaint.setColor(Color.RED);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(10 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setBadgeNumber(int number) {
        // Redraws only when the number actually changes.
        if (badgeNumber != number) {
            badgeNumber = number;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (badgeNumber <= 0) return;
        String text = badgeNumber > 99 ? "99+" : String.valueOf(badgeNumber);
        float radius = textPaint.getTextSize();
        // At density 2.0 the text size and radius are 20 px, so the centre lies 30 px right of the
        // middle and 20 px below the top padding.
        float cx = getWidth() / 2f + radius * 1.5f;
        float cy = radius + getPaddingTop();
        canvas.drawCircle(cx, cy, radius, circlePaint);
        // Ascent is negative, so subtracting half of descent plus ascent lowers the baseline until
        // the text's vertical middle sits on cy.
        canvas.drawText(text, cx, cy - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
    }
}
