package ak.im.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;

/**
 * A WebView inside a pull-to-refresh layout: it scrolls nested in its parent, and sends the
 * headers given by addHttpHeader with every page it loads.
 */
public class NestedScrollWebView extends WebView {
    private final Map<String, String> headers = new HashMap<>();

    public NestedScrollWebView(Context context) {
        this(context, null);
    }

    public NestedScrollWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setNestedScrollingEnabled(true);
    }

    public void addHttpHeader(String name, String value) {
        headers.put(name, value);
    }

    @Override
    public void loadUrl(String url) {
        super.loadUrl(url, headers);
    }
}
