package ak.im.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * The country row of the phone forms. It shows the chosen country as "Name(+code)" in its first
 * TextView (one is added when the layout has none) and reads the calling code back from that
 * text; "86" until a country is chosen.
 */
public class CountryRelativeLayout extends RelativeLayout {
    private TextView countryText;

    public CountryRelativeLayout(Context context) {
        super(context);
    }

    public CountryRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private TextView countryText() {
        if (countryText == null) {
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child instanceof TextView) {
                    countryText = (TextView) child;
                    break;
                }
            }
            if (countryText == null) {
                countryText = new TextView(getContext());
                addView(countryText);
            }
        }
        return countryText;
    }

    public void setmCountryCurrentText(String text) {
        countryText().setText(text);
    }

    public String getCountryCode() {
        String text = countryText().getText().toString();
        int open = text.lastIndexOf('(');
        int close = text.lastIndexOf(')');
        if (open >= 0 && close > open) {
            String code = text.substring(open + 1, close).replaceAll("\\D", "");
            if (!code.isEmpty()) return code;
        }
        return "86";
    }
}
