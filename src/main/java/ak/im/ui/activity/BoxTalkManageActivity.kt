/*
 * Shows the box's id, licence end time, user limit and current user count, plus a badge for
 * pending connection requests. getBoxInfo fetches the box info on an IO thread and hands it to
 * onBoxInfoLoaded or onBoxInfoError on the main thread, and both of those end by calling
 * refreshPaoPoUI. The activity registers with EventBus in onCreate and unregisters in onDestroy.
 * Between those calls, a BoxChangedEvent or a MemberAddedEvent triggers a full reload. The request
 * badge reads counters kept in AppConfigManager, so onResume refreshes it as well.
 */
package ak.im.ui.activity

import ak.im.module.BoxInfoBean
import ak.im.sdk.manager.AppConfigManager
import im.utils.DateUtils
import im.utils.EventBusUtils
import im.utils.Log
import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.Window
import app.event.BoxChangedEvent
import app.event.MemberAddedEvent
import app.ids.StringRes
import io.reactivex.schedulers.Schedulers
import io.reactivex.android.schedulers.AndroidSchedulers
import kotlinx.android.synthetic.main.activity_boxtalk_manage.*
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import app.ext.gone
import app.ext.visible

class BoxTalkManageActivity : BoxTalkManagerBaseActivity() {

    companion object {}

    override fun onCreate(savedInstanceState: Bundle?) {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(app.ids.LayoutRes.activity_boxtalk_manage)
        mIVBack
                .setOnClickListener { onBackButtonClicked() }
        manage_member
                .setOnClickListener { onManageMemberClicked() }
        add_member
                .setOnClickListener { onAddMemberClicked() }
        add_member.visibility = View.VISIBLE
        // Registering here pairs with the unregister in onDestroy, so the bus never holds this
        // activity past its destruction.
        EventBusUtils.register(this)

        getBoxInfo()
        manage_other_box
                .setOnClickListener { onManageOtherBoxClicked() }
    }

    private fun onManageOtherBoxClicked() {
        val intent = Intent(this@BoxTalkManageActivity, AddBoxActivity::class.java)
        startActivity(intent)
    }

    private fun onAddMemberClicked() {
        intent = Intent()
        intent.action = Intent.ACTION_VIEW
        // The address is the configured base with "/app/userLogin" appended, and any app that
        // handles ACTION_VIEW for it may open it.
        val url = AppConfigManager.getInstance().getM5MBase()+"/app/userLogin"
        intent.data = Uri.parse(url)
        startActivity(intent)
    }

    private fun onManageMemberClicked() {
        startActivity(Intent(this@BoxTalkManageActivity, BoxTalkManageListActivity::class.java))
    }

    private fun onBackButtonClicked() {
        finish()
    }

    /**
     * Both subscribers run on the main thread and reload everything rather than patching fields,
     * so the screen always reflects the server's latest box info.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    @Suppress("UNUSED_PARAMETER")
    fun onEventMainThread(event: BoxChangedEvent) {
        getBoxInfo()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @Suppress("UNUSED_PARAMETER")
    fun onEventMainThread(event: MemberAddedEvent) {
        getBoxInfo()
    }

    /**
     * The Disposable is not kept, which is why the CheckResult lint is suppressed.
     */
    @SuppressLint("CheckResult")
    fun getBoxInfo() {
        AppConfigManager.getInstance().getBoxInfo()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(::onBoxInfoLoaded,::onBoxInfoError)
    }

    private fun onBoxInfoLoaded(boxInfoBean:BoxInfoBean){
        // A return_code of 0 means success. Any other code shows the server's description as a
        // toast and leaves the fields from the previous load on screen.
        if(boxInfoBean.return_code==0) {
            val serverInfo = boxInfoBean.server_info
            setData(serverInfo)
        }else{
            getIBaseActivity().showToast(boxInfoBean.description)
        }
        refreshPaoPoUI()
    }

    private fun onBoxInfoError(err:Throwable){
        Log.e("BoxTalkManageActivity",err.message)
        err.printStackTrace()
        // The badge is refreshed on the error path too, so the request count still shows when the
        // box info fails to load.
        refreshPaoPoUI()
    }

    override fun onResume() {
        super.onResume()
        refreshPaoPoUI()
    }

    override fun onDestroy() {
        EventBusUtils.unregister(this)
        super.onDestroy()
    }

    /**
     * Three cases. For example, with lastConnectReqCount 3 the badge shows "3" with the
     * box_content_55 label. With 0 requests and 2 friend servers the badge is hidden and
     * box_content_56 is formatted with 2. With 0 requests and no friend servers box_connect_2 is
     * shown.
     */
    fun refreshPaoPoUI(){
        if (AppConfigManager.lastConnectReqCount > 0) {
            req_paopao_txt.visible()
            req_paopao_txt.text = AppConfigManager.lastConnectReqCount.toString()
            other_box_count.text = getString(StringRes.box_content_55)
        } else {
            val size = AppConfigManager.getInstance().friendServers.size
            other_box_count.text = if (size > 0) getString(StringRes.box_content_56, size) else getString(StringRes.box_connect_2)
            req_paopao_txt.gone()
        }
    }

    @SuppressLint("SetTextI18n")
    fun setData(data: BoxInfoBean.Server_info) {
        box_id.text = data.server_id
        // this end time marks a licence that never expires
        val time = if (data.license_endtime==4102415999000L){
            "永久"
        }else {
            // A formatting exception is caught, so a bad timestamp shows an empty time instead of
            // crashing the screen.
            try {
                DateUtils.formatDate(data.license_endtime)
            }catch (ex:Exception){
                ex.printStackTrace()
                Log.i("BoxTalkManageActivity","time is error,"+ex.message)
                ""
            }
        }
        this.time.text = time
        // A fixed unit suffix is appended to each count, which is why SetTextI18n is suppressed.
        count.text = "${data.license_max_user_count}人"
        manage_count.text = "${data.current_user_count}人"
    }
}
