/*
 * Builds a complete progress dialog in the constructor: a dark, translucent, rounded column
 * holding a hidden title, a spinning ProgressBar and a hidden hint. Each text row appears only
 * once it is set to non-empty text and hides again when set to null or empty. It extends Dialog,
 * so callers show and dismiss it directly.
 */
package ak.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Progress dialog: a spinning indicator with an optional title above and a hint text below.
 * The views are built in code.
 */
public class AKeyPGDialog extends Dialog {
    private final TextView titleText;
    private final TextView hintText;

    public AKeyPGDialog(Context context) {
        this(context, false);
    }

    public AKeyPGDialog(Context context, boolean cancelable) {
        super(context);
        // Must come before setContentView; the title is shown by titleText instead.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        float density = context.getResources().getDisplayMetrics().density;
        // 20 dp of padding converted by truncation; at density 2.625 this is 52 px.
        int pad = (int) (20 * density);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding(pad, pad, pad, pad);
        // At least 120 dp wide, so the box stays a steady size even with only the spinner visible.
        root.setMinimumWidth((int) (120 * density));
        GradientDrawable background = new GradientDrawable();
        // Black with alpha 0xCC, about 80 percent opaque.
        background.setColor(0xCC000000);
        background.setCornerRadius(8 * density);
        root.setBackground(background);

        titleText = new TextView(context);
        titleText.setTextColor(Color.WHITE);
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        titleText.setTypeface(Typeface.DEFAULT_BOLD);
        titleText.setVisibility(View.GONE);
        root.addView(titleText);
        root.addView(new ProgressBar(context));
        hintText = new TextView(context);
        hintText.setTextColor(Color.WHITE);
        hintText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        hintText.setGravity(Gravity.CENTER);
        hintText.setVisibility(View.GONE);
        root.addView(hintText);

        setContentView(root);
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        // The back key cancels only when cancelable is true; touches outside never cancel, even
        // then.
        setCancelable(cancelable);
        setCanceledOnTouchOutside(false);
    }

    @Override
    public void setTitle(CharSequence title) {
        titleText.setText(title);
        titleText.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
    }

    public void setHintText(CharSequence hint) {
        hintText.setText(hint);
        hintText.setVisibility(TextUtils.isEmpty(hint) ? View.GONE : View.VISIBLE);
    }
}
