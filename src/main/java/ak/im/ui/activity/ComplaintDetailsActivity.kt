/*
 * Shows the details of one complaint linked to a chat message and lets the user withdraw it with a
 * verification code. onCreate sets up the list and the cancel button, then initData runs in the
 * background: it finds the message, fetches the complaint key if none is cached, requests the
 * complaint details, decrypts each entry and swaps the rows in on the UI thread. cancelComplaint
 * builds a dialog in which one button requests a request id and starts a 60-second countdown, and
 * submit sends the typed code; on success the details are reloaded through initData. The send time
 * and request id for each complaint are kept in AppConfigManager's complaintCodeTimeHashMap, so
 * reopening the dialog within the window resumes the countdown. The fields iq, req, phone and
 * currentMsg are shared between the background load and the dialog handlers.
 */
package ak.im.ui.activity

import ak.im.module.ChatMessage
import ak.im.module.ComplaintBean
import ak.im.module.ComplaintCodeTime
import ak.im.sdk.manager.AppConfigManager
import ak.im.sdk.manager.MessageManager
import ak.im.sdk.manager.UserManager
import ak.im.sdk.manager.XMPPConnectionManager
import ak.im.ui.adapter.ComplaintListAdapter
import ak.im.uitls.AKTools
import im.utils.DateUtils as DateUtil
import im.utils.EventBusUtils
import im.utils.Log
import ak.view.AKeyDialog
import android.annotation.SuppressLint
import android.os.Bundle
import android.view.Window
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlin.text.Charsets
import com.alibaba.fastjson.JSON
import com.asim.protobuf.Akeychat
import codec.Base64Codec
import io.reactivex.Flowable
import event.ToastEventFactory
import io.reactivex.schedulers.Schedulers
import app.util.ViewUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import ak.im.R
import io.reactivex.disposables.Disposable
import org.jetbrains.anko.doAsync
import w.CipherUtil
import app.xmpp.iq.CancelComplainIQ
import app.xmpp.iq.CancelComplainReqIdIQ
import app.xmpp.iq.ComplainDetailsIQ2
import app.xmpp.iq.ComplainKeyIq
import java.util.concurrent.TimeUnit

/**
 * Complaint detail screen; the complaint is chosen by the "message.prop.id" intent extra.
 */
class ComplaintDetailsActivity : SwipeBackActivity() {
    /**
     * Subscription of the running countdown; it is disposed by resetVerifyCode and onDestroy.
     */
    private var disposable: Disposable?=null
    /**
     * Seconds left on the code button; it is decremented on an io thread inside startCountdown.
     */
    private var countdown = 10
    /**
     * 错误提示框
     */
    var codeErrorHint:TextView?=null
    /**
     * 投诉列表adapter
     */
    var complaintListAdapter:ComplaintListAdapter?=null

    /**
     * 数据源
     */
    val dataList = java.util.ArrayList<ComplaintBean>()
    /**
     * 投诉内容
     */
    var currentMsg:ChatMessage?=null
    /**
     * 投诉单号
     */
    var iq = ""

    /**
     * Starts as the current user's phone and is replaced by the notification's first_phone when
     * that is non-empty; the dialog shows it.
     */
    var phone = ""
    /**
     * Request id from CancelComplainReqIdIQ; while it is empty, submit sends iq in its place.
     */
    var req = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        // Window features must be requested before setContentView adds content.
        requestWindowFeature(Window.FEATURE_NO_TITLE)//隐藏标题栏  
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_complaint_detail)
        findViewById<TextView>(R.id.back).setOnClickListener {
            finish()
        }
        // The adapter keeps a reference to dataList itself, so clearing and refilling that list
        // and then notifying refreshes the rows.
        complaintListAdapter = ComplaintListAdapter(this, dataList)
        findViewById<RecyclerView>(R.id.content_list).adapter =complaintListAdapter
        findViewById<RecyclerView>(R.id.content_list).layoutManager =LinearLayoutManager(this)
        findViewById<TextView>(R.id.cancel).setOnClickListener {
            cancelComplaint()
        }
        // initData also runs again after a cancel succeeds, to show the new status.
        initData()
    }

    fun initData() {
        val msgUnionId = intent.getStringExtra("message.prop.id")
        // With no message id there is nothing to load, so the screen closes at once.
        if (msgUnionId.isNullOrEmpty()) { finish(); return }
        phone = UserManager.getInstance().userMe.phone
        doAsync {
            try {
                // On reloads the cached currentMsg is reused; if the lookup finds nothing, !!
                // throws, and the outer catch shows a toast and closes.
                val message = if (currentMsg == null) MessageManager.getInstance().getOneMessageByUniqueId(msgUnionId)!! else currentMsg!!
                iq = message.notificationBean.id
                if (iq.isEmpty()) { finish(); return@doAsync }
                currentMsg = message
                if(!message.notificationBean.first_phone.isNullOrEmpty()) {
                    phone = message.notificationBean.first_phone
                }
                // The key is cached in AppConfigManager and requested from the server only while
                // the cache is empty; if that request fails, the screen closes.
                var key = AppConfigManager.getInstance().complaintKey
                if (key.isEmpty()) {
                    val complaintKeyResponse = XMPPConnectionManager.getInstance().sendIQDirectly(ComplainKeyIq(iq)) as ComplainKeyIq
                    val response = complaintKeyResponse.mResponse
                    if(response.result.returnCode == 0) {
                        AppConfigManager.getInstance().complaintKey = response.key
                    } else{
                        Log.e(TAG, "QueryComplaintKeyIQ failed ," +response)
                        EventBusUtils.sendEvent(ToastEventFactory.newToastEvent(
                            getString(R.string.add_new_user_failure)))
                        finish()
                        return@doAsync
                    }
                }
                // Read again so that both paths, cached and just fetched, decrypt with the stored
                // key.
                key = AppConfigManager.getInstance().complaintKey
                val response = (XMPPConnectionManager.getInstance().sendIQDirectly(ComplainDetailsIQ2(iq)) as ComplainDetailsIQ2).mResponse
                Log.i(TAG,"response is $response")
                if(response.result.returnCode == 0) {
                    // False once the status is handled or canceled; then an index-0 summary row is
                    // added first and the cancel button is hidden.
                    val isVisible = Akeychat.ComplainStatus.handled.name != response.status.name
                            && Akeychat.ComplainStatus.canceled.name != response.status.name
                    val newList = java.util.ArrayList<ComplaintBean>()
                    // Only the first handled-content entry is used; without any, a fixed string
                    // stands in.
                    val handleContent = if(response.handledContentCount > 0) {
                        response.handledContentList[0]
                    }else {
                        context.getString(R.string.comlaint_list_12)
                    }
                    if(!isVisible) {
                        newList.add(ComplaintBean(0, message.notificationBean.receiver, "",
                            "", "", arrayListOf(), "", handleContent,
                            response.status.name,"user" == message.notificationBean.target_type))
                    }
                    Log.i(TAG,"response is ${ response.infoCount }")
                    // Entry rows are numbered from 1, after the optional summary row at 0.
                    for((index, info) in response.getInfoList().withIndex()) {
                        val list = arrayListOf<String>()
                        for(filePath in info.imageFileList) {
                            val url = AppConfigManager.getInstance().let { it.getBaseURL(it.server) }
                            // substring(0, length) copies the whole base URL; each image URL is
                            // base + downloadPrefix + filePath, e.g. base "B", prefix "P/", path
                            // "x.jpg" gives "BP/x.jpg".
                            var baseUrl = url.substring(0,url.length)
                            baseUrl += response.downloadPrefix + filePath
                            list.add(baseUrl)
                        }
                        val content = try {
                            Log.i(TAG, "${info.content}")
                            // Both the content and the key are Base64 text; on any decode or
                            // decryption error, the raw Base64 content is shown.
                            val b = CipherUtil.ecbModeDecryption(Base64Codec.decode(info.content, 0), Base64Codec.decode(key, 0))
                            String(b, Charsets.UTF_8)
                        } catch (e: Throwable) {
                            e.printStackTrace()
                            Log.e(TAG, "ecbModeDecryption failed ,e is ${e.message}")
                            info.content
                        }
                       Log.i(TAG,"content is $content")
                        Log.i(TAG,"jid is ${message.notificationBean.receiver}")
                        Log.i(TAG,"uri is ${JSON.toJSONString(list)}")
                        newList.add(
                            ComplaintBean(
                                index+1,
                                message.notificationBean.receiver,
                                AKTools.getStrForComplaint(info.complainType, context),
                                DateUtil.getDate(info.submittime, "yyyy-MM-dd HH:mm:ss"),
                                content,
                                list,
                                "", handleContent,
                                response.status.name,
                                "user" == message.notificationBean.target_type
                            )
                        )
                    }
                    // The rows are built off the main thread and swapped in here, so the adapter
                    // never sees a half-built list.
                    runOnUiThread {
                        dataList.clear()
                        dataList.addAll(newList)
                        if (!isVisible) {
                            ViewUtils.gone(findViewById<TextView>(R.id.cancel))
                        } else {
                            ViewUtils.visible(findViewById<TextView>(R.id.cancel))
                        }
                        complaintListAdapter?.notifyDataSetChanged()
                    }
                } else{
                    // A non-zero return code shows the server's description as a toast and closes
                    // the screen.
                    Log.e(TAG, "error is ${response.result.description},code is ${response.result.returnCode}")
                    EventBusUtils.sendEvent(ToastEventFactory.newToastEvent(response.result.description))
                    finish()
                }
            } catch (e:Throwable) {
                EventBusUtils.sendEvent(ToastEventFactory.newToastEvent(getString(R.string.add_new_user_failure)))
                finish()
                e.printStackTrace()
            }
        }
    }

    @SuppressLint("CheckResult")
    fun cancelComplaint() {
        val mDialog = AKeyDialog(this)
        val view = layoutInflater.inflate(R.layout.complaint_submit_layout, null)
        val btn = view.findViewById<TextView>(R.id.btn)
        val code = view.findViewById<EditText>(R.id.code)
        view.findViewById<TextView>(R.id.phone).text = getString(R.string.ca_phone) + phone
        btn.setOnClickListener {
            startCountdown(it as TextView)
            // The send time is stored before any reply arrives, so the countdown resumes on
            // reopening even if the request fails.
            AppConfigManager.getInstance().complaintCodeTimeHashMap[iq] = ComplaintCodeTime(System.currentTimeMillis(),"",iq)
            XMPPConnectionManager.getInstance().sendIQWithRx(CancelComplainReqIdIQ(iq))
                .map {
                    (it as CancelComplainReqIdIQ).mResponse!!
                }.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    Log.i(TAG,"result is $it")
                    // The request id is kept only when the call succeeds and carries one; it goes
                    // both into the map entry and into req.
                    if(it.result.returnCode == 0 && it.hasReqid()) {
                        val resultBean = AppConfigManager.getInstance().complaintCodeTimeHashMap[iq]
                        if(resultBean != null) {
                            resultBean.req =it.reqid
                        }
                        req = it.reqid
                    }
                },{
                    Log.i(TAG,"CancelComplaintIQ failed,${it.message}")
                    it.printStackTrace()
                    EventBusUtils.sendEvent(ToastEventFactory.newToastEvent(getString(R.string.add_new_user_failure)))
                })
        }
        // Resumes a recent request: within 59 s the stored req is restored and the rest is
        // counted, e.g. diff 25,300 ms gives 25 s used and a countdown from 35. Older entries are
        // removed, and the button starts fresh.
        if (AppConfigManager.getInstance().complaintCodeTimeHashMap.containsKey(iq)) {
            val resultBean = AppConfigManager.getInstance().complaintCodeTimeHashMap[iq]!!
            val newTime = System.currentTimeMillis()
            val diff = newTime - resultBean.time
            if(diff > 59*1000) {
                AppConfigManager.getInstance().complaintCodeTimeHashMap.remove(iq)
            }else{
                req = resultBean.req
                startCountdown(btn, 60 - (diff / 1000).toInt())
            }
        }
        // Closing the dialog stops the countdown and re-enables the button; the map entry stays,
        // so reopening resumes the count.
        mDialog.setOnDismissListener { resetVerifyCode(btn) }
        view.findViewById<Button>(R.id.submit).setOnClickListener {
            val editable = code.text
            // An empty code is ignored without any message.
            if (editable != null && editable.isNotEmpty()) {
                (XMPPConnectionManager.getInstance().sendIQWithRx(CancelComplainIQ(if (req.isEmpty()) iq else req, editable.toString())))
                    .map {
                        (it as CancelComplainIQ).mResponse!!
                    }
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        // Codes 0 and 20113 are handled alike: the hint is hidden, the dialog
                        // closes and the details reload.
                        if (it.result.returnCode == 0 || it.result.returnCode == 20113) {
                            ViewUtils.gone(codeErrorHint)
                            mDialog.dismiss()
                            initData()
                        } else if (it.result.returnCode == 20112) {
                            mDialog.dismiss()
                            iBaseActivity.showAlertDialog(
                                getString(R.string.comlaint_list_13),
                                getString(R.string.know),{
                                    iBaseActivity.dismissAlertDialog()
                                    initData()
                                },true)
                        }else{
                            // Other codes keep the dialog open and show the server's description
                            // under the input.
                            codeErrorHint?.apply {
                                ViewUtils.visible(this)
                                text = it.result.description
                            }
                        }
                    },{
                        mDialog.dismiss()
                        Log.e(TAG, "CancelComplaintSubmitIQ failed error is ${it.message}")
                        EventBusUtils.sendEvent(ToastEventFactory.newToastEvent(getString(R.string.add_new_user_failure)))
                    })
            }
        }
        view.findViewById<TextView>(R.id.cancel).setOnClickListener { mDialog.dismiss() }
        mDialog.setContentView(view)
        // Assigned after the handlers are set; they read the field when a reply arrives, so they
        // use this dialog's hint.
        codeErrorHint = view.findViewById(R.id.error_hint)
        ViewUtils.gone(codeErrorHint)
        mDialog.setViewWidth(270)
        mDialog.show()
    }

    companion object {
        val TAG = "ComplaintDetailsActivity"
    }

    /**
     * Disables the button and counts down from time (60 unless given). Each tick sleeps 1 s on io
     * before decrementing, so with time 35 the label shows 35 and then 34 down to 1. At 0 it
     * resets.
     */
    private fun startCountdown(code: TextView, time: Int = 60) {
        countdown = time
        code.isEnabled = false
        code.text = getString(R.string.get_sms_again, countdown)

        disposable = Flowable.interval(0, 1, TimeUnit.SECONDS)
            .observeOn(Schedulers.io())
            .map {
                //延时1秒
                Thread.sleep(1000)
                countdown--
                countdown
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                // Any value above 0 updates the label; at 0 the button text is restored and
                // resetVerifyCode disposes the subscription.
                if (it == null || it != 0) {
                    code.text = getString(R.string.get_sms_again, it)
                } else{
                    code.text = getString(R.string.get_verify_code)
                    code.isEnabled = true
                    resetVerifyCode(code)
                }
            }
    }
    /**
     * Stops the countdown so that ticks no longer reach the dialog's views after the activity is
     * gone.
     */
    override fun onDestroy() {
        disposable?.dispose()
        super.onDestroy()
    }

    /**
     * Disposes the current countdown and restores the button's text and enabled state; it is used
     * at zero and on dialog dismissal.
     */
    private fun resetVerifyCode(textView: TextView) {
        disposable?.dispose()
        textView.text = getString(R.string.get_verify_code)
        textView.isEnabled = true
    }
}
