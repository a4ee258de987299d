/*
 * Lets the user edit the discovery service address, prefilled from AppConfigManager.boxRoot, and
 * saves it only after a discovery request against it succeeds. Pressing sure hides the error line,
 * shows a progress dialog and calls EnterpriseManager.discoverBox from a background task. A
 * response carrying return_ob stores the address as boxRoot, clears cached discovery nodes,
 * records a test node address and closes the screen. Otherwise the old setting stays and a network
 * hint appears. UI work goes through uiThread because results are observed on the io scheduler.
 */
package ak.im

import ak.im.module.AKCDiscoverNode
import ak.im.sdk.manager.AppConfigManager
import ak.im.sdk.manager.EnterpriseManager
import ak.im.ui.activity.SlideBaseActivity
import im.utils.Log
import android.os.Bundle
import android.view.Window
import app.ext.invisible
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_discover.*
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

/**
 * 配置发现服务地址
 */
class DiscoverActivity: SlideBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_discover)
        // String concatenation makes a null boxRoot show up as the text null in the field.
        discover_ip.setText(""+AppConfigManager.getInstance().boxRoot)
        sure.setOnClickListener {
            val discoveryService = discover_ip.text.toString().trim()
            // The emptiness check looks at the raw field text, while the request itself uses the
            // trimmed value.
            if (discover_ip.text.isNullOrEmpty()){
                return@setOnClickListener
            }
            error_info.invisible()
            // Closes any progress dialog left open by an earlier press before a new one is shown.
            iBaseActivity.dismissPGDialog()
            try{
                iBaseActivity.showPGDialog(null,getString(R.string.please_wait))
                doAsync {
                    EnterpriseManager.getInstance().discoverBox(discoveryService, "")
                            .subscribeOn(Schedulers.io())
                            .observeOn(Schedulers.io())
                            .subscribe({
                                // A response counts as valid only when it is non-null and carries
                                // a return_ob. Anything else is reported as a network
                                // configuration problem.
                                if (it == null || it.return_ob == null) {
                                    Log.w("DiscoverActivity", "invalid discovery service config $discoveryService, response: $it")
                                    uiThread {
                                        iBaseActivity.dismissPGDialog()
                                        error_info.text = getString(R.string.please_check_your_network_configure)
                                        error_info.visible()
                                    }
                                }else {
                                    uiThread {
                                        iBaseActivity.dismissPGDialog()
                                        Log.i("DiscoverActivity", "valid discovery service config $discoveryService")
                                        AppConfigManager.getInstance().boxRoot = discoveryService
                                        // This runs only after boxRoot has been updated, and drops
                                        // any nodes cached before the change.
                                        AKCDiscoverNode.clearNodesCache()
                                        try {
                                            // A failure here is only printed, so the new address
                                            // stays saved and the screen still closes.
                                            AKCDiscoverNode.saveTestDiscoveryNodeIpForBnet(discoveryService)
                                        }catch (t: Throwable){
                                            t.printStackTrace()
                                        }

                                        finish()
                                    }
                                }

                            },{
                                // A request error gets the same hint as an empty response, and
                                // boxRoot keeps its previous value.
                                Log.w("DiscoverActivity", "invalid discovery service config $discoveryService, no response")
                                uiThread {
                                    iBaseActivity.dismissPGDialog()
                                    error_info.text = getString(R.string.please_check_your_network_configure)
                                    error_info.visible()
                                }
                            })
                }
            }catch (ex:IllegalArgumentException){
                iBaseActivity.dismissPGDialog()
                error_info.text = getString(R.string.please_check_your_network_configure)
                error_info.visible()
            }
        }
    }

}
