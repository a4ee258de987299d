package ak.im.ui.activity

import adapter.OtherBoxAdapter
import ak.im.sdk.manager.AppConfigManager
import im.utils.AkeyChatUtils
import im.utils.EventBusUtils
import im.utils.Log
import ak.view.AKSwitchBtn
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Window
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import api.BoxApi
import com.google.gson.Gson
import event.EmptyEvent
import app.event.ReqCountResetEvent
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import ak.im.R
import app.util.ViewUtils

/**
 * Screen for one box connection, driven by the ServerInfo passed as JSON in the "server_info"
 * extra. Its layout depends on the entry's status: connected (DONE), own application pending
 * (APPLYING), incoming request (PENDING), new request (REQUEST) or refused (REFUSE).
 */
class DealAddBoxActivity : SwipeBackActivity() {
    var isFromDialog = false
    /**
     * When false, the next changeBtn call only sets this back to true and returns. Failure
     * handlers clear it just before they reset a switch in code.
     */
    var needUpdate = true
    var info: ak.im.module.ServerInfo? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Window features must be requested before content is added, so this comes before
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_deal_add_server)
        try {
            // If the extra cannot be parsed, onCreate returns here. The screen then shows the bare
            // layout with no listeners and no status-specific views.
            info = Gson().fromJson(intent.getStringExtra("server_info"), ak.im.module.ServerInfo::class.java)
        } catch (e: Throwable) {
            return
        }
        // This must run after info is parsed, because clearReqCount reads info?.server_id.
        isFromDialog = intent.getBooleanExtra("isfromdialog", false)
        if (isFromDialog)
            clearReqCount()
        refreshUIByInfo(info!!)
    }

    override fun onDestroy() {
        // Sent on every close. Success paths that post EmptyEvent and then finish() therefore
        // deliver it twice.
        EventBusUtils.sendEvent(EmptyEvent())
        super.onDestroy()
    }

    fun clearReqCount() {
        Log.i(AddBoxActivity.TAG, "last_connect_req_count is ${AppConfigManager.lastConnectReqCount}")
        // If the stored count is already 0, no request is made.
        if (AppConfigManager.lastConnectReqCount != 0) {
            AkeyChatUtils.baseApi(true)
                    .create(BoxApi::class.java)
                    .clearReq(info?.server_id)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::onClearReqCountResult, this::onClearReqCountError)
        }
    }

    private fun onClearReqCountError(e: Throwable?) {
        Log.i(AddBoxActivity.TAG, "clearReqCount failed ,reason is ${e?.message}")
    }

    private fun onClearReqCountResult(res: ak.im.module.ServerInfoReturn) {
        if (res.returnCode != 0) {
            Log.i(AddBoxActivity.TAG, "response is ${res.description}")
        } else {
            // The local count is reset and broadcast only when the server reports success. A
            // failure or error leaves it unchanged.
            AppConfigManager.lastConnectReqCount = 0
            EventBusUtils.sendEvent(ReqCountResetEvent(0))
        }
    }

    /**
     * Can be called again on the same screen: after a local match in REQUEST, and from "again" in
     * REFUSE. The shared views are reset first, so a later state does not inherit the visibility
     * set by the earlier one.
     */
    fun refreshUIByInfo(s: ak.im.module.ServerInfo) {
        findViewById<TextView>(R.id.back).setOnClickListener { finish() }
        ViewUtils.visible(findViewById<LinearLayout>(R.id.title_layout))
        ViewUtils.gone(findViewById<TextView>(R.id.ac_again))
        ViewUtils.gone(findViewById<Button>(R.id.ac_delete))
        ViewUtils.visible(findViewById<RelativeLayout>(R.id.btn_1))
        ViewUtils.visible(findViewById<RelativeLayout>(R.id.btn_2))
        when (s.status) {
            OtherBoxAdapter.DONE -> {
                ViewUtils.gone(findViewById<LinearLayout>(R.id.add_layout))
                ViewUtils.gone(findViewById<TextView>(R.id.ac_request))
                findViewById<TextView>(R.id.ac_title).text = getString(R.string.box_content_30)
                findViewById<TextView>(R.id.ac_server_id).text = AkeyChatUtils.addColorToStr(getString(R.string.box_content_36, s.server_id), s.server_id)
                ViewUtils.visible(findViewById<TextView>(R.id.ac_server_id))
                // The checked states are set before the listeners below are attached. Setting them
                // afterwards would call changeBtn for the initial values.
                findViewById<AKSwitchBtn>(R.id.allow_self_btn).isChecked = s.allow_self_add_friend
                findViewById<AKSwitchBtn>(R.id.allow_other_btn).isChecked = s.allow_other_add_friend
                ViewUtils.gone(findViewById<TextView>(R.id.ac_agree))
                ViewUtils.gone(findViewById<TextView>(R.id.ac_refuse))
                ViewUtils.visible(findViewById<Button>(R.id.ac_cancel))
                findViewById<Button>(R.id.ac_cancel).text = getString(R.string.box_content_38)
                findViewById<Button>(R.id.ac_cancel).setOnClickListener { showDeleteDialog(s) }
                // Each switch sends only its own new value. An empty string for the other value
                // tells changeBtn which switch changed.
                findViewById<AKSwitchBtn>(R.id.allow_self_btn).setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
                    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                        this@DealAddBoxActivity.changeBtn(s.server_id, isChecked.toString(), "")
                    }
                })
                findViewById<AKSwitchBtn>(R.id.allow_other_btn).setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
                    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                        this@DealAddBoxActivity.changeBtn(s.server_id, "", isChecked.toString())
                    }
                })
            }
            OtherBoxAdapter.APPLYING -> {
                ViewUtils.gone(findViewById<LinearLayout>(R.id.add_layout))
                ViewUtils.gone(findViewById<TextView>(R.id.ac_request))
                findViewById<TextView>(R.id.ac_title).text = getString(R.string.box_content_30)
                findViewById<TextView>(R.id.ac_server_id).text = AkeyChatUtils.addColorToStr(getString(R.string.box_content_35, s.server_id), s.server_id)
                ViewUtils.visible(findViewById<TextView>(R.id.ac_server_id))
                // While the application is pending, both options are shown as on and cannot be
                // changed.
                findViewById<AKSwitchBtn>(R.id.allow_self_btn).isChecked = true
                findViewById<AKSwitchBtn>(R.id.allow_other_btn).isChecked = true
                findViewById<AKSwitchBtn>(R.id.allow_other_btn).isEnabled = false
                findViewById<AKSwitchBtn>(R.id.allow_self_btn).isEnabled = false
                findViewById<TextView>(R.id.introduce).text = s.description
                ViewUtils.gone(findViewById<TextView>(R.id.ac_agree))
                ViewUtils.gone(findViewById<TextView>(R.id.ac_refuse))
                ViewUtils.visible(findViewById<Button>(R.id.ac_cancel))
                findViewById<Button>(R.id.ac_cancel).text = getString(R.string.box_content_37)
                findViewById<Button>(R.id.ac_cancel).setOnClickListener { showCancelApplyDialog(s) }
            }
            OtherBoxAdapter.PENDING -> {
                ViewUtils.gone(findViewById<LinearLayout>(R.id.add_layout))
                ViewUtils.gone(findViewById<TextView>(R.id.ac_request))
                findViewById<TextView>(R.id.ac_title).text = getString(R.string.box_content_29)
                ViewUtils.visible(findViewById<TextView>(R.id.ac_server_id))
                findViewById<TextView>(R.id.ac_server_id).text = AkeyChatUtils.addColorToStr(getString(R.string.box_content_6, s.server_id), s.server_id)
                // These switches stay editable, and their states are sent with accept/reject in
                // agreeOrRefuse.
                findViewById<AKSwitchBtn>(R.id.allow_self_btn).isChecked = true
                findViewById<AKSwitchBtn>(R.id.allow_other_btn).isChecked = true
                findViewById<TextView>(R.id.introduce).text = s.description
                ViewUtils.visible(findViewById<TextView>(R.id.ac_agree))
                ViewUtils.gone(findViewById<Button>(R.id.ac_cancel))
                ViewUtils.visible(findViewById<TextView>(R.id.ac_refuse))
                findViewById<TextView>(R.id.ac_agree).setOnClickListener { agreeOrRefuse(s.server_id, OK) }
                findViewById<TextView>(R.id.ac_refuse).setOnClickListener { agreeOrRefuse(s.server_id, NO) }
            }
            OtherBoxAdapter.REQUEST -> {
                ViewUtils.gone(findViewById<LinearLayout>(R.id.title_layout))
                findViewById<TextView>(R.id.ac_title).text = getString(R.string.box_connect_4)
                ViewUtils.gone(findViewById<TextView>(R.id.ac_server_id))
                ViewUtils.visible(findViewById<LinearLayout>(R.id.add_layout))
                ViewUtils.visible(findViewById<TextView>(R.id.ac_request))
                ViewUtils.gone(findViewById<TextView>(R.id.ac_agree))
                ViewUtils.gone(findViewById<Button>(R.id.ac_cancel))
                ViewUtils.gone(findViewById<TextView>(R.id.ac_refuse))
                findViewById<AKSwitchBtn>(R.id.allow_self_btn).isChecked = true
                findViewById<AKSwitchBtn>(R.id.allow_other_btn).isChecked = true
                // The watcher is added before the setText calls below, so prefilling the id also
                // sets whether the request button is enabled. An empty id leaves it disabled.
                findViewById<EditText>(R.id.edit_server_id).addTextChangedListener(object : TextWatcher {
                    override fun afterTextChanged(s: Editable?) {
                        // The parameter s here is the Editable and shadows the outer ServerInfo s,
                        // so the field is read directly.
                        val text: CharSequence? = findViewById<EditText>(R.id.edit_server_id).text
                        findViewById<TextView>(R.id.ac_request).isEnabled = !(text.isNullOrEmpty())
                    }

                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                    }

                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    }

                })
                findViewById<EditText>(R.id.edit_server_id).setText(s.server_id)
                findViewById<EditText>(R.id.edit_introduce).setText(s.description)
                findViewById<TextView>(R.id.ac_request).setOnClickListener {
                    // Disabled at once to block a second submit. Every path that keeps the screen
                    // open enables it again: a local match, a server error or a network error.
                    findViewById<TextView>(R.id.ac_request).isEnabled = false
                    // This lowercased copy is used only for the local matches below. applyOtherBox
                    // sends the field text as typed.
                    val server_id = findViewById<EditText>(R.id.edit_server_id).text.toString()
                            .lowercase()
                    // If the same server already has an incoming PENDING request, that request is
                    // shown instead of sending a new application.
                    for (info in AppConfigManager.getInstance().currentWaitDealServerInfo.values) {
                        if (info.status == OtherBoxAdapter.PENDING && info.server_id == server_id) {
                            refreshUIByInfo(info)
                            findViewById<TextView>(R.id.ac_request).isEnabled = true
                            return@setOnClickListener
                        }
                    }
                    // An id that is already a friend server is shown as DONE, built from the local
                    // entry with an empty description.
                    for (sy in AppConfigManager.getInstance().friendServers.elements()) {
                        if (findViewById<EditText>(R.id.edit_server_id).text.toString().isNotEmpty() && sy.id == server_id) {
                            refreshUIByInfo(ak.im.module.ServerInfo(sy.id, "", sy.allowSelfAddFriend, sy.allowOtherAddFriend, OtherBoxAdapter.DONE, 1, 0))
                            findViewById<TextView>(R.id.ac_request).isEnabled = true
                            return@setOnClickListener
                        }
                    }
                    iBaseActivity.showPGDialog(getString(R.string.waiting))
                    AkeyChatUtils.boxtalkBaseApi().create(BoxApi::class.java)
                            .applyOtherBox(AppConfigManager.getInstance().accessToken, findViewById<EditText>(R.id.edit_server_id).text.toString(),
                                    findViewById<EditText>(R.id.edit_introduce).text.toString(),
                                    findViewById<AKSwitchBtn>(R.id.allow_self_btn).isChecked.toString(),
                                    findViewById<AKSwitchBtn>(R.id.allow_other_btn).isChecked.toString())
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe({ res ->
                                iBaseActivity.dismissPGDialog()
                                // On a non-zero code the screen stays open with the server's
                                // description as a toast. Only code 0 closes it.
                                if (res.returnCode != 0) {
                                    iBaseActivity.showToast(res.description)
                                    findViewById<TextView>(R.id.ac_request).setEnabled(true)
                                    Log.i(TAG, "applyOtherBox failed,reason is " + res.description + ",code is " + res.returnCode)
                                } else {
                                    EventBusUtils.sendEvent(EmptyEvent())
                                    finish()
                                }
                            }, { e ->
                                iBaseActivity.dismissPGDialog()
                                e.printStackTrace()
                                Log.i(TAG, "applyOtherBox failed,reason is " + e.message)
                                iBaseActivity.showToast(getString(R.string.net_err_op_failed))
                                findViewById<TextView>(R.id.ac_request).setEnabled(true)
                            })

                }
            }
            OtherBoxAdapter.REFUSE -> {
                ViewUtils.gone(findViewById<LinearLayout>(R.id.add_layout))
                ViewUtils.gone(findViewById<TextView>(R.id.ac_request))
                ViewUtils.gone(findViewById<RelativeLayout>(R.id.btn_1))
                ViewUtils.gone(findViewById<RelativeLayout>(R.id.btn_2))
                findViewById<TextView>(R.id.ac_title).text = getString(R.string.box_content_30)
                ViewUtils.visible(findViewById<TextView>(R.id.ac_server_id))
                // Unlike the other states, the id is shown here without the color highlight.
                findViewById<TextView>(R.id.ac_server_id).text = getString(R.string.box_content_6, s.server_id)
                findViewById<TextView>(R.id.introduce).text = s.description
                ViewUtils.gone(findViewById<TextView>(R.id.ac_agree))
                ViewUtils.gone(findViewById<Button>(R.id.ac_cancel))
                ViewUtils.gone(findViewById<TextView>(R.id.ac_refuse))
                ViewUtils.visible(findViewById<TextView>(R.id.ac_again))
                ViewUtils.visible(findViewById<Button>(R.id.ac_delete))
                findViewById<TextView>(R.id.ac_again).setOnClickListener {
                    // The status of the passed object is changed in place. The same screen is then
                    // rebuilt as a new request with the id and description prefilled.
                    s.status = OtherBoxAdapter.REQUEST
                    refreshUIByInfo(s)
                }
                findViewById<Button>(R.id.ac_delete).setOnClickListener { }
            }
        }
    }

    /**
     * Exactly one of self/other is non-empty: the switch that changed. The other value is read
     * from its switch's current state, so both options are always sent. Example: turning
     * allow_other off sends self = current allow_self state and other = "false".
     */
    fun changeBtn(serverId: String, self: String, other: String) {
        Log.i(TAG, "changeBtn")
        // A switch reset after a failed change triggers this again; skip that one call
        if (!needUpdate) {
            needUpdate = true
            return
        }
        iBaseActivity.showPGDialog(R.string.waiting)
        var isAddBox = false
        // An empty other means the allow_self switch fired.
        if (other.isEmpty()) isAddBox = true
        AkeyChatUtils.boxtalkBaseApi().create(BoxApi::class.java)
                .changeOtherBox(AppConfigManager.getInstance().accessToken, serverId,
                        if (!isAddBox) findViewById<AKSwitchBtn>(R.id.allow_self_btn).isChecked.toString() else self,
                        if (isAddBox) findViewById<AKSwitchBtn>(R.id.allow_other_btn).isChecked.toString() else other)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ res ->
                    iBaseActivity.dismissPGDialog()
                    if (res.returnCode != 0) {
                        // On failure the changed switch is forced to false, not restored to its
                        // previous value. needUpdate is cleared only when that reset changes the
                        // switch, so the listener call it triggers returns without another request.
                        needUpdate = (if (isAddBox) self else other) != "true"
                        if (isAddBox)
                            findViewById<AKSwitchBtn>(R.id.allow_self_btn).isChecked = false
                        else
                            findViewById<AKSwitchBtn>(R.id.allow_other_btn).isChecked = false
                        iBaseActivity.showToast(res.description)
                        Log.i(TAG, "changeBtn failed,reason is " + res.description + ",code is " + res.returnCode)
                    }
                }, { e ->
                    iBaseActivity.dismissPGDialog()
                    needUpdate = (if (isAddBox) self else other) != "true"
                    e.printStackTrace()
                    if (isAddBox)
                        findViewById<AKSwitchBtn>(R.id.allow_self_btn).isChecked = false
                    else
                        findViewById<AKSwitchBtn>(R.id.allow_other_btn).isChecked = false
                    Log.i(TAG, "changeBtn failed,reason is " + e.message)
                    iBaseActivity.showToast(getString(R.string.modify_failed))
                })
    }


    /**
     * Removes the connection after confirmation. The dialog is dismissed before the request
     * starts.
     */
    private fun showDeleteDialog(info: ak.im.module.ServerInfo) {
        iBaseActivity.showAlertDialog(getString(R.string.box_content_45, info.server_id), getString(R.string.box_content_46),
                getString(R.string.tv_approval_undo), getString(R.string.cancel),
                R.color.cancel_read, R.color.blue_3c, {
            iBaseActivity.dismissAlertDialog()
            iBaseActivity.showPGDialog(getString(R.string.waiting))
            AkeyChatUtils.boxtalkBaseApi().create(BoxApi::class.java)
                    .deleteOtherBox(AppConfigManager.getInstance().accessToken, info.server_id)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ res ->
                        iBaseActivity.dismissPGDialog()
                        if (res.returnCode == 0) {
                            iBaseActivity.showToast(getString(R.string.delete_success))
                            // Dropping the local entry keeps a later request for this id from
                            // being answered by the friendServers match in the REQUEST state.
                            AppConfigManager.getInstance().friendServers.remove(info.server_id)
                            EventBusUtils.sendEvent(EmptyEvent())
                            finish()
                        } else {
                            iBaseActivity.showToast(res.description)
                            Log.i(TAG, "deleteOtherBox failed,reason is " + res.description + ",code is " + res.returnCode)
                        }
                    }, { error ->
                        iBaseActivity.dismissPGDialog()
                        iBaseActivity.showToast(getString(R.string.delete_failed))
                        error.printStackTrace()
                        Log.i(TAG, "deleteOtherBox failed ,reason is ${error.message}")
                    })

        }, {
            iBaseActivity.dismissAlertDialog()
        })

    }

    /**
     * Withdraws our own pending application. On success the screen closes after broadcasting
     * EmptyEvent.
     */
    private fun showCancelApplyDialog(info: ak.im.module.ServerInfo) {
        iBaseActivity.showAlertDialog("", getString(R.string.box_content_44, info.server_id),
                getString(R.string.tv_approval_undo), getString(R.string.cancel),
                R.color.cancel_read, R.color.blue_3c, {
            iBaseActivity.dismissAlertDialog()
            iBaseActivity.showPGDialog(getString(R.string.waiting))
            AkeyChatUtils.boxtalkBaseApi().create(BoxApi::class.java)
                    .cancelOtherBox(AppConfigManager.getInstance().accessToken, info.server_id)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ res ->
                        iBaseActivity.dismissPGDialog()
                        if (res.returnCode == 0) {
                            iBaseActivity.showToast(getString(R.string.approval_undone))
                            EventBusUtils.sendEvent(EmptyEvent())
                            finish()
                        } else {
                            iBaseActivity.showToast(res.description)
                            Log.i(TAG, "cancelOtherBox failed,reason is " + res.description + ",code is " + res.returnCode)
                        }
                    }, { error ->
                        iBaseActivity.dismissPGDialog()
                        iBaseActivity.showToast(getString(R.string.net_err_op_failed))
                        error.printStackTrace()
                        Log.i(TAG, "cancelOtherBox failed ,reason is ${error.message}")
                    })

        }, {
            iBaseActivity.dismissAlertDialog()
        })

    }

    /**
     * type is OK or NO. The current switch states are sent with it as the options for the
     * connection.
     */
    fun agreeOrRefuse(serverId: String, type: String) {
        iBaseActivity.showPGDialog(getString(R.string.waiting))
        AkeyChatUtils.boxtalkBaseApi().create(BoxApi::class.java)
                .operateOtherBox(AppConfigManager.getInstance().accessToken, serverId, type,
                        findViewById<AKSwitchBtn>(R.id.allow_self_btn).isChecked.toString(),
                        findViewById<AKSwitchBtn>(R.id.allow_other_btn).isChecked.toString())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ res ->
                    iBaseActivity.dismissPGDialog()
                    if (res.returnCode != 0) {
                        // A server error is shown in a dialog, and acknowledging it closes the
                        // screen. A network error only shows a toast and keeps the screen open.
                        iBaseActivity.showAlertDialog(res.description, getString(R.string.know), {
                            iBaseActivity.dismissAlertDialog()
                            finish()
                        }, true)
                        Log.i(TAG, "agreeOrRefuse failed,reason is " + res.description + ",code is " + res.returnCode)
                    } else {
                        EventBusUtils.sendEvent(EmptyEvent())
                        // On success the screen moves to AddBoxActivity instead of just closing.
                        startActivity(Intent(this, AddBoxActivity::class.java))
                        finish()
                    }
                }, { e ->
                    iBaseActivity.dismissPGDialog()
                    e.printStackTrace()
                    Log.i(TAG, "changeBtn failed,reason is " + e.message)
                    iBaseActivity.showToast(getString(R.string.modify_failed))
                })

    }

    companion object {
        val TAG = "DealAddBoxActivity"
        /**
         * The type values that agreeOrRefuse sends to operateOtherBox.
         */
        val OK = "accept"
        val NO = "reject"
    }
}
