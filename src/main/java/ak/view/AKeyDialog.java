/*
 * Wraps a plain Dialog around one vertical LinearLayout built in the constructor, with six
 * sections: title, message, tip, custom view, check row and button row. Every section starts
 * hidden, and only the setter that fills a section makes it visible. Setters act on the views
 * directly, so they work before or after show. Width is different: applyWidth writes it into the
 * window attributes in setViewWidth and again after show. Every button click goes through
 * setButton's wrapper, which dismisses the dialog when no handler was given.
 */
package ak.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

/**
 * The app's alert dialog: a title, a message or a tip, an optional custom view, an optional check
 * box with its journal line, and up to two buttons (negative on the left, positive on the right).
 * The views are built in code. A button's handler runs on click and does not dismiss the dialog
 * by itself; a button set without a handler dismisses it. Setters return the dialog for chaining.
 */
public class AKeyDialog {
    /**
     * Default width in dp, turned into pixels by dp() in applyWidth; at density 3 this is 900 px.
     */
    private static final int DEFAULT_WIDTH_DP = 300;
    private static final int BLUE = 0xFF3C8CE7;
    private static final int GRAY = 0xFF666666;

    /**
     * Used for dp conversion, string and colour resource lookups, and building every child view.
     */
    private final Context context;
    private final Dialog dialog;
    /**
     * Root of the content; the window background is made transparent, so this rounded white
     * drawable is the visible dialog.
     */
    private final LinearLayout frame;
    private final TextView titleText;
    private final TextView messageText;
    private final TextView tipText;
    private final FrameLayout contentLayout;
    private final LinearLayout checkLayout;
    private final CheckBox checkBox;
    private final TextView journalText;
    private final LinearLayout buttonLayout;
    private final TextView negativeButton;
    private final View buttonDivider;
    private final TextView positiveButton;
    /**
     * Remembered so that show can write the width to the window again.
     */
    private int viewWidthDp = DEFAULT_WIDTH_DP;

    public AKeyDialog(Context context) {
        this.context = context;
        dialog = new Dialog(context);
        // Window features must be requested before setContentView; the title shown is titleText
        // inside frame.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        frame = new LinearLayout(context);
        frame.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setCornerRadius(dp(8));
        frame.setBackground(background);

        // Shared 20 dp inset used for the sides of every section and for the title and tip tops.
        int pad = dp(20);
        titleText = newText(17, Color.BLACK, Gravity.CENTER);
        titleText.setTypeface(Typeface.DEFAULT_BOLD);
        titleText.setPadding(pad, pad, pad, 0);
        messageText = newText(15, 0xFF333333, Gravity.START);
        messageText.setPadding(pad, dp(12), pad, 0);
        tipText = newText(16, 0xFF333333, Gravity.CENTER);
        tipText.setPadding(pad, pad, pad, 0);
        contentLayout = new FrameLayout(context);

        checkLayout = new LinearLayout(context);
        checkLayout.setOrientation(LinearLayout.HORIZONTAL);
        checkLayout.setGravity(Gravity.CENTER_VERTICAL);
        checkLayout.setPadding(pad, dp(8), pad, 0);
        checkBox = new CheckBox(context);
        journalText = newText(14, GRAY, Gravity.START);
        // Tapping the journal text toggles the box too, so the whole row acts as one control.
        journalText.setOnClickListener(v -> checkBox.toggle());
        checkLayout.addView(checkBox);
        checkLayout.addView(journalText);

        buttonLayout = new LinearLayout(context);
        buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
        buttonLayout.setPadding(0, pad, 0, 0);
        negativeButton = newButton(GRAY);
        positiveButton = newButton(BLUE);
        buttonDivider = new View(context);
        buttonDivider.setBackgroundColor(0xFFE5E5E5);
        // Weight 1 with width 0 splits the space left after the fixed 1 dp divider equally; in a
        // 300 dp dialog each button gets (300 - 1) / 2 = 149.5 dp.
        buttonLayout.addView(negativeButton, new LinearLayout.LayoutParams(0, dp(48), 1f));
        buttonLayout.addView(buttonDivider, new LinearLayout.LayoutParams(dp(1), dp(48)));
        buttonLayout.addView(positiveButton, new LinearLayout.LayoutParams(0, dp(48), 1f));

        // The order of this array is the on-screen order from top to bottom; each section spans
        // the frame's width and stays GONE until its setter runs.
        for (View v : new View[]{titleText, messageText, tipText, contentLayout, checkLayout, buttonLayout}) {
            v.setVisibility(View.GONE);
            frame.addView(v, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        // The buttons and the divider are hidden apart from buttonLayout, so setButton can show
        // just the button that was set.
        negativeButton.setVisibility(View.GONE);
        buttonDivider.setVisibility(View.GONE);
        positiveButton.setVisibility(View.GONE);
        dialog.setContentView(frame);
        // A transparent window lets frame's rounded corners show; getWindow may return null, so
        // the background is only set when there is a window.
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    /**
     * Converts dp to pixels with the current display density and truncates the result; dp(20) at
     * density 2.625 gives 52.5, which becomes 52.
     */
    private int dp(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                context.getResources().getDisplayMetrics());
    }

    /**
     * Sizes are in sp, so they scale with the user's font-size setting.
     */
    private TextView newText(int sp, int color, int gravity) {
        TextView tv = new TextView(context);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        tv.setTextColor(color);
        tv.setGravity(gravity);
        return tv;
    }

    /**
     * Buttons are plain clickable TextViews; their click handling is attached later in setButton.
     */
    private TextView newButton(int color) {
        TextView tv = newText(16, color, Gravity.CENTER);
        tv.setClickable(true);
        return tv;
    }

    /**
     * Wraps the given listener so that null means dismiss; a handler that is given must call
     * dismiss itself for the dialog to close. Calling this again on the same button replaces its
     * text and handler.
     */
    private void setButton(TextView button, CharSequence text, final View.OnClickListener listener) {
        button.setText(text);
        button.setOnClickListener(v -> {
            if (listener != null) {
                listener.onClick(v);
            } else {
                dismiss();
            }
        });
        button.setVisibility(View.VISIBLE);
        buttonLayout.setVisibility(View.VISIBLE);
        // Checked after this button is made visible; setting the negative button and then the
        // positive one hides the divider on the first call and shows it on the second.
        buttonDivider.setVisibility(negativeButton.getVisibility() == View.VISIBLE
                && positiveButton.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);
    }

    public AKeyDialog setTitle(CharSequence title) {
        titleText.setText(title);
        // Null or empty text hides the title row again, so passing null undoes an earlier title.
        titleText.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
        return this;
    }

    public AKeyDialog setMessage(CharSequence message) {
        messageText.setText(message);
        // LinkMovementMethod makes ClickableSpans in the message react to taps.
        messageText.setMovementMethod(LinkMovementMethod.getInstance());
        messageText.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
        return this;
    }

    public AKeyDialog setMessageTextSize(int sp) {
        // One size is applied to both the message and the tip.
        messageText.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        tipText.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        return this;
    }

    /**
     * The tip is a centred message for dialogs without a title.
     */
    public AKeyDialog setTip(CharSequence tip) {
        tipText.setText(tip);
        tipText.setVisibility(TextUtils.isEmpty(tip) ? View.GONE : View.VISIBLE);
        return this;
    }

    public AKeyDialog setTip(int resId) {
        // Resolves the string resource through the context and then follows the CharSequence path.
        setTip(context.getString(resId));
        return this;
    }

    public CharSequence getTip() {
        return tipText.getText();
    }

    /**
     * Shows the check box row with the given state; setJournal gives its text.
     */
    public AKeyDialog setCheck(boolean checked) {
        checkBox.setChecked(checked);
        // Both setCheck and setJournal reveal the row, and no method hides it again.
        checkLayout.setVisibility(View.VISIBLE);
        return this;
    }

    public Boolean getChecked() {
        // Reads the box's live state, so a button handler can learn the user's choice before it
        // dismisses the dialog.
        return checkBox.isChecked();
    }

    public AKeyDialog setJournal(CharSequence journal) {
        journalText.setText(journal);
        checkLayout.setVisibility(View.VISIBLE);
        return this;
    }

    /**
     * Puts a custom view in the dialog's content area, replacing any earlier one.
     */
    public AKeyDialog setView(View view) {
        // The old content is cleared first, so the area holds at most one custom view; null leaves
        // it empty and hidden.
        contentLayout.removeAllViews();
        if (view != null) {
            // A view can have only one parent, and addView throws for a view that already has one,
            // so the view is first detached from any earlier ViewGroup.
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null) {
                parent.removeView(view);
            }
            contentLayout.addView(view);
            contentLayout.setVisibility(View.VISIBLE);
        } else {
            contentLayout.setVisibility(View.GONE);
        }
        return this;
    }

    public AKeyDialog setContentView(View view) {
        // Same as setView.
        return setView(view);
    }

    /**
     * Width of the dialog in dp.
     */
    public AKeyDialog setViewWidth(int widthDp) {
        viewWidthDp = widthDp;
        // Writes the width to the window at once; show writes it again, so calling this before
        // show also works.
        applyWidth();
        return this;
    }

    /**
     * Lets a custom view draw its own frame: the dialog's white background and padding go.
     */
    public AKeyDialog setBack() {
        // Only the frame's drawable changes; the window is already transparent, so whatever lies
        // behind shows through around the sections.
        frame.setBackground(new ColorDrawable(Color.TRANSPARENT));
        return this;
    }

    public AKeyDialog setPositiveButton(CharSequence text, View.OnClickListener listener) {
        setButton(positiveButton, text, listener);
        return this;
    }

    public AKeyDialog setPositiveButton(int resId, View.OnClickListener listener) {
        return setPositiveButton(context.getString(resId), listener);
    }

    /**
     * colorRes is a colour resource id resolved by ContextCompat.getColor, not an ARGB value.
     */
    public AKeyDialog setPositiveButton(CharSequence text, int colorRes, View.OnClickListener listener) {
        setPositiveTextColor(colorRes);
        return setPositiveButton(text, listener);
    }

    public AKeyDialog setNegativeButton(CharSequence text, View.OnClickListener listener) {
        setButton(negativeButton, text, listener);
        return this;
    }

    public AKeyDialog setNegativeButton(int resId, View.OnClickListener listener) {
        return setNegativeButton(context.getString(resId), listener);
    }

    /**
     * Unlike the positive overload, the colour resource comes after the listener here.
     */
    public AKeyDialog setNegativeButton(CharSequence text, View.OnClickListener listener, int colorRes) {
        setNegativeTextColor(colorRes);
        return setNegativeButton(text, listener);
    }

    /**
     * Private and void, unlike the public, chainable setNegativeTextColor.
     */
    private void setPositiveTextColor(int colorRes) {
        positiveButton.setTextColor(ContextCompat.getColor(context, colorRes));
    }

    public AKeyDialog setNegativeTextColor(int colorRes) {
        negativeButton.setTextColor(ContextCompat.getColor(context, colorRes));
        return this;
    }

    public AKeyDialog setPositiveTextSize(int sp) {
        positiveButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        return this;
    }

    public AKeyDialog setNegativeTextSize(int sp) {
        negativeButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        return this;
    }

    public AKeyDialog setCanceledOnTouchOutside(boolean cancel) {
        // Outside touches cancel the dialog only if it is also cancelable.
        dialog.setCanceledOnTouchOutside(cancel);
        return this;
    }

    public AKeyDialog setCancelable(boolean cancelable) {
        dialog.setCancelable(cancelable);
        return this;
    }

    public AKeyDialog setOnDismissListener(DialogInterface.OnDismissListener listener) {
        // Runs on every dismissal: a button without a handler, dismiss(), or a cancel by the back
        // key or an outside touch.
        dialog.setOnDismissListener(listener);
        return this;
    }

    /**
     * Sets only the width of the window's layout params and leaves the height alone; nothing
     * happens when the dialog has no window.
     */
    private void applyWidth() {
        Window window = dialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = dp(viewWidthDp);
            window.setAttributes(lp);
        }
    }

    public void show() {
        dialog.show();
        // Width is written again after dialog.show, so the window that is showing uses the current
        // viewWidthDp whether or not setViewWidth was called.
        applyWidth();
    }

    public void dismiss() {
        // Dismisses only while showing, so a second call does nothing, for instance a handler that
        // calls dismiss after the dialog has already closed.
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    /**
     * Gives callers the underlying window for further settings; it may be null.
     */
    public Window getWindow() {
        return dialog.getWindow();
    }
}
