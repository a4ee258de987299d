/*
 * Keeps a clear icon in the right compound-drawable slot, shown or hidden by a focus listener and
 * a text watcher installed in the constructor. The hasFocus field is state shared between the two:
 * the focus listener writes it and the watcher reads it. onTouchEvent treats a finger lift inside
 * the right padding strip as a tap on the icon.
 */
package ak.im.ui.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

import androidx.core.content.ContextCompat;

/**
 * An EditText with a clear icon at its right end, shown while it has focus and text; tapping the
 * icon empties the field.
 */
public class ClearEditText extends EditText {
    /**
     * Comes from the right drawable given in XML if there is one, otherwise from the platform
     * close icon; its bounds are set once because setCompoundDrawables draws a drawable at the
     * bounds it already has.
     */
    private final Drawable clearDrawable;
    /**
     * Lets the text watcher show the icon only while focused, so text set from code in an
     * unfocused field leaves it hidden.
     */
    private boolean hasFocus = false;

    public ClearEditText(Context context) {
        this(context, null);
    }

    public ClearEditText(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public ClearEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        Drawable right = getCompoundDrawables()[2];
        if (right == null) right = ContextCompat.getDrawable(context, android.R.drawable.ic_menu_close_clear_cancel);
        clearDrawable = right;
        // The icon is a square at 1.2 times the text size, e.g. a 40px text size gives 48px.
        int size = (int) (getTextSize() * 1.2f);
        clearDrawable.setBounds(0, 0, size, size);
        setClearDrawableVisible(false);
        setOnFocusChangeListener((v, focus) -> {
            hasFocus = focus;
            setClearDrawableVisible(focus && length() > 0);
        });
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (hasFocus) setClearDrawableVisible(s.length() > 0);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    public void setClearDrawableVisible(boolean visible) {
        Drawable[] d = getCompoundDrawables();
        // The left, top and bottom slots are passed back unchanged.
        setCompoundDrawables(d[0], d[1], visible ? clearDrawable : null, d[3]);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The icon area is the strip between width minus total right padding and width minus right
        // padding; e.g. width 500, total 80, padding 16 accepts x between 420 and 484, and only
        // while the icon is shown.
        if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] != null
                && event.getX() > getWidth() - getTotalPaddingRight()
                && event.getX() < getWidth() - getPaddingRight()) {
            // Emptying the text fires onTextChanged, which hides the icon while focused; returning
            // true consumes the lift.
            setText("");
            return true;
        }
        return super.onTouchEvent(event);
    }
}
