/*
 * Shows a set of complaint categories and forwards the chosen one, with the target and id extras,
 * to ComplainSubmitActivity. On creation, unless the server is old or the need_check extra is
 * false, it first queries complaint history in the background; a successful reply with at least
 * one entry opens the complaint list screen instead and closes this one. The activity registers
 * with the event bus in onCreate and unregisters in onDestroy, and any ComplainEvent received in
 * between closes it.
 */
package ak.im.ui.activity

import ak.im.sdk.manager.AccountManager
import ak.im.sdk.manager.XMPPConnectionManager
import im.utils.EventBusUtils
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.TextView
import app.event.ComplainEvent
import app.xmpp.iq.ComplainHistoryIQ
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.doAsync
import app.ids.LayoutRes
import res.StringRes
import app.ids.ViewIds

class ComplainActivity : SwipeBackActivity() {
    /**
     * Parallel to value: the view at index i in ids selects the type string at the same index in
     * value, so both arrays must keep the same order and length.
     */
    val ids = arrayOf(ViewIds.one, ViewIds.two, ViewIds.three, ViewIds.four, ViewIds.five,ViewIds.six,ViewIds.seven,ViewIds.eight)
    val value = arrayOf("cheat", "gamble", "porn", "violent","politic","tort","masquerade","other")
    var target = ""
    var id = ""

    private fun finishOnClick(view: View){
        finish()
    }

    fun init() {
        findViewById<TextView>(ViewIds.back).setOnClickListener(::finishOnClick)
        // Missing extras become empty strings, so the later split calls never see null.
        target = intent.getStringExtra("target")?:""
        id = intent.getStringExtra("id")?:""
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(LayoutRes.activity_complain)
        EventBusUtils.register(this)
        init()
        // If a complaint against this target already exists, open it instead of the new-complaint form.
        if (!AccountManager.getInstance().isOldServer() && intent.getBooleanExtra("need_check",true)) {
            iBaseActivity.showPGDialog(getString(StringRes.waiting))
            doAsync {
                try {
                    // The history key joins the local parts before "@", so user "a@host" and id
                    // "b@host" give "a:b".
                    val complainGet = XMPPConnectionManager.getInstance().sendIQDirectly(ComplainHistoryIQ(AccountManager.getInstance().username.split("@")[0] + ":" +
                            id.split("@")[0],1)) as ComplainHistoryIQ
                    // A null response throws here; the catch logs it and the form stays open.
                    val response = complainGet.mResponse!!
                    runOnUiThread {
                        if (response.result.returnCode == 0 && response.totalCount > 0) {
                            val intent = if (AccountManager.getInstance().isOldServer()) Intent(context, ComplaintDetailsActivity::class.java) else
                                Intent(context, NewComplaintListActivity::class.java)
                            intent.putExtra("complaint_id", response.id)
                            intent.putExtra("complaint_name", id.split("@")[0])
                            intent.putExtra("complaint_target", target)
                            context.startActivity(intent)
                            finish()
                        }
                    }
                }catch (e:Exception){
                    e.printStackTrace()
                }finally {
                    // Runs after both success and failure, so the progress dialog never stays up.
                    iBaseActivity.dismissPGDialog()
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBusUtils.unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event:ComplainEvent){
        finish()
    }

    fun toChooseImg(view: View) {
        // Clicks from views outside ids are ignored.
        if (view.id in ids) {
            val type = value[ids.indexOf(view.id)]
            val intent = Intent()
            intent.setClass(this, ComplainSubmitActivity::class.java)
            intent.putExtra("name", (view as TextView).text)
            intent.putExtra("type", type)
            intent.putExtra("target", target)
            intent.putExtra("id", id)
            startActivity(intent)
        }
    }
}
