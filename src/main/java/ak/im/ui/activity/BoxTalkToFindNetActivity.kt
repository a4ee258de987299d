/*
 * Polls for a box network once a second until one is found online. A timer calls `findBox`, which
 * queries discovery on an IO thread and records the returned server id whenever the return code is
 * 0. A result whose network type is "boxnet" and that is online stops the timer, stores the
 * result, and opens the connect-success screen.
 */
package ak.im.ui.activity

import ak.im.sdk.manager.AKCDiscoverManager
import ak.im.sdk.manager.AppConfigManager
import ak.im.sdk.manager.EnterpriseManager
import ak.im.R

import android.content.Intent
import android.os.Bundle
import android.view.Window

import io.reactivex.schedulers.Schedulers

import java.util.Timer
import java.util.TimerTask

import kotlinx.android.synthetic.main.activity_box_find_net.*

class BoxTalkToFindNetActivity : SwipeBackActivity() {

    // Shared by the polling task and `onDestroy`; once cancelled, no further polls run.
    val timer = Timer()

    // A new request starts on each tick, whether or not earlier requests have finished.
    fun findBox() {

        EnterpriseManager.getInstance().discoverBox(
            AppConfigManager.getInstance().boxRoot,
            AKCDiscoverManager.getInstance().lastServerSearchKey
        )
            .subscribeOn(Schedulers.io()).observeOn(Schedulers.io()).subscribe({ it ->
                if (it != null) {
                    if (it.return_code == 0) {
                        AppConfigManager.getInstance().setDiscoveryId(it.return_ob.server_id)
                        // Only a "boxnet" result that is online ends polling; other successful
                        // results just update the discovery id.
                        if ("boxnet" == it.return_ob.network_type && it.return_ob.server_net_info.isOnline) {
                            timer.cancel()
                            EnterpriseManager.getInstance().currentBoxBean = it
                            startActivity(Intent(this, BoxTalkConnectSuccessActivity::class.java))
                            finish()
                        }
                    }
                }
            }, { it.printStackTrace() })
    }

    fun initView() {
        back.setOnClickListener {
            finish()
        }
        // The first poll runs immediately, then every 1000 ms.
        timer.schedule(object : TimerTask() {
            override fun run() {
                findBox()
            }

        }, 0, 1000)

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        this.requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_box_find_net)
        initView()
    }

    override fun onDestroy() {
        // Stops polling when the screen is destroyed.
        timer.cancel()
        super.onDestroy()
    }
}
