package ak.im.ui.activity;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import flavor.FlavorUtils;

/**
 * Shows one of the app's web pages, chosen by the "purpose" extra: the user agreement, the privacy
 * policy or the feature introduction (which sits beside the agreement on the same host).
 */
public class WebViewActivity extends SwipeBackActivity {
    private WebView webView;

    static String urlForPurpose(String purpose) {
        String agreement = FlavorUtils.getDefaultUserAgreement();
        if ("234fr56gce5gc5t5".equals(purpose)) {
            return FlavorUtils.getDefaultPrivacy();
        } else if ("0a9605c6e4f5d5b4".equals(purpose)) {
            return agreement.substring(0, agreement.lastIndexOf('/') + 1) + "feature_introduce.html";
        }
        return agreement;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        webView.loadUrl(urlForPurpose(getIntent().getStringExtra("purpose")));
    }

    @Override
    public void onBackPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }
}
