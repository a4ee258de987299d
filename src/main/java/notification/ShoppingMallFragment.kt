/*
 * Shows a web page inside a pull-to-refresh layout once the view stub is inflated. Each load,
 * whether the first one or one started by a pull, adds the access token as a header on the web
 * view and loads the yltInteralStoreUrl address. It then installs a client whose page-finished
 * callback stops the refresh spinner.
 */
package notification

import ak.im.sdk.manager.AppConfigManager
import ak.im.ui.view.NestedScrollWebView
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import ak.im.R
import com.baoyz.widget.PullRefreshLayout

class ShoppingMallFragment  : BaseViewStubFragment() {


    override fun getViewStubLayoutResource(): Int = R.layout.fragment_shopping_mall


    override fun onCreateViewAfterViewStubInflated(view: View?) {
        mEmptyView = view?.findViewById(R.id.mTVEmpty)
        mPullRefresh = view?.findViewById(R.id.pullRefreshLayout)
        // A pull runs the same load again, so the header and the page-finished client are set
        // afresh on every refresh.
        mPullRefresh?.setOnRefreshListener {
            loadWebContent()
        }
        // refresh animation style
        mPullRefresh?.setRefreshStyle(4)
        loadWebContent()
    }


    /**
     * requireView() throws if the fragment has no view, so this should only run while the view
     * exists, as it does from the inflate callback and the refresh listener.
     */
    private fun loadWebContent() {
        requireView().findViewById<NestedScrollWebView>(R.id.webView)
            .addHttpHeader("X-Access-Token", AppConfigManager.getInstance().accessToken)
        requireView().findViewById<NestedScrollWebView>(R.id.webView).loadUrl(AppConfigManager.getInstance().yltInteralStoreUrl)
        requireView().findViewById<NestedScrollWebView>(R.id.webView).webViewClient = object: WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                mPullRefresh?.setRefreshing(false)
            }
        }
    }


    var mPullRefresh: PullRefreshLayout? = null

    var mEmptyView: TextView? = null
}
