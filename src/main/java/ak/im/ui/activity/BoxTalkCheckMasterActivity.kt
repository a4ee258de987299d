/*
 * Checks a code the user types against the box server chosen from the last discovery search, then
 * switches the app over to that box's enterprise. checkMaster builds a BoxApi from the best access
 * server's address, sends the code on an IO thread and handles the reply on the main thread.
 * Return code 0 leads to queryEnterpriseSuccess; any other code, a network error or an exception
 * leads to queryEnterpriseFailed, which closes the progress dialog and shows an alert. On success
 * the database and session are torn down, the login server is replaced, the XMPP connection is
 * reset and BoxTalkMasterSuccessActivity opens. initView keeps the check button disabled while the
 * input is empty.
 */
package ak.im.ui.activity

import ak.db.DbHelper
import ak.im.module.AKCDiscoverInstance
import ak.im.module.BoxInfoBean
import ak.im.module.EnterpriseInfo
import ak.im.module.Server
import ak.im.sdk.manager.AKCDiscoverManager
import ak.im.sdk.manager.AccountManager
import ak.im.sdk.manager.EnterpriseManager
import ak.im.sdk.manager.SessionManager
import ak.im.sdk.manager.XMPPConnectionManager
import ak.im.ui.view.ClearEditText
import ak.im.uitls.AKTools
import im.utils.AkeyChatUtils
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.Spannable
import android.text.SpannableString
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.Window
import android.widget.TextView
import api.BoxApi
import flavor.FlavorUtils
import app.ids.LayoutRes
import ids.StringRes
import app.ids.ViewIds
import app.rx.RxObserver
import io.reactivex.schedulers.Schedulers
import io.reactivex.android.schedulers.AndroidSchedulers

class BoxTalkCheckMasterActivity : SwipeBackActivity() {


    var currentServer:Server?=null

    companion object {

    }

    private fun closeActivity(view: View) {
        finish()
    }

    private fun onCheckClick(view: View) {
        checkMaster()
    }

    private fun onDismissDialogClick(view: View) {
        getIBaseActivity().dismissAlertDialog()
    }

    fun checkMaster() {
        // Every later path ends in queryEnterpriseSuccess or queryEnterpriseFailed, and both
        // dismiss this progress dialog.
        getIBaseActivity().showPGDialog(StringRes.please_wait)
        try {
            val item = AKCDiscoverInstance.queryDiscoverInstanceBy(AKCDiscoverManager.getInstance().lastServerSearchKey)
            // A missing instance, access server or server throws here and is reported through the
            // catch below as a network problem.
            val currentServer = item!!.bestAccessServer().server!!
            // The base URL is svrUrltype, host, ":", port and "/" joined directly; with type T,
            // host H and port P it becomes "TH:P/", so svrUrltype must carry the scheme separator.
            val api = AkeyChatUtils.boxtalkBaseApi(currentServer.svrUrltype + currentServer.appSrvHost + ":" + currentServer.appSrvPort + "/")
                    .create(BoxApi::class.java)
            // The raw text in the input field at the moment of the click is sent as the code.
            api.checkBoxMaster(findViewById<ClearEditText>(ViewIds.codeInput).text.toString())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object : RxObserver<BoxInfoBean>() {
                        override fun onNext(boxInfo: BoxInfoBean) {
                            // Only return code 0 counts as success; enterprise info is parsed from
                            // the local server, not from the reply.
                            if (boxInfo.return_code == 0) {
                                queryEnterpriseSuccess(EnterpriseManager.getInstance().parseEnterpriseInfo(currentServer))
                            } else {
                                // The server's description text is shown to the user as the alert
                                // message.
                                queryEnterpriseFailed(boxInfo.description)
                            }
                        }

                        override fun onError(e: Throwable) {
                            queryEnterpriseFailed(getString(StringRes.please_check_your_network_configure))
                            e.printStackTrace()
                        }
                    })
        } catch (throwable: Throwable) {
            queryEnterpriseFailed(getString(StringRes.please_check_your_network_configure))
            throwable.printStackTrace()
        }
    }


    fun queryEnterpriseFailed(errorInfo: String) {
        getIBaseActivity().dismissPGDialog()
        getIBaseActivity().showAlertDialog(errorInfo, View.OnClickListener { v -> onDismissDialogClick(v) })
    }

    fun queryEnterpriseSuccess(info: EnterpriseInfo) {
        getIBaseActivity().dismissPGDialog()
        // The database and session are destroyed before tmpServer is checked, so they are already
        // gone even when the null branch below reports failure.
        DbHelper.destroy()  //从DbHelper中删除当前的数据库操作实例
        SessionManager.getInstance().destroy()
        val curServer = EnterpriseManager.getInstance().tmpServer
        if (curServer != null) {
            AccountManager.getInstance().getmLoginCfg().server = curServer
            //盒子版本增加扫描信息
            if (FlavorUtils.isFlavor("boxtalk")) {
                // isScan comes from this screen's own intent; BoxTalkConnectSuccessActivity starts
                // it without that extra, so the flag is false on that path.
                AccountManager.getInstance().getmLoginCfg().server.isScan = intent.getBooleanExtra("isScan", false)
            }
        } else {
            queryEnterpriseFailed(getString(StringRes.please_check_your_network_configure))
            return
        }

        // Temporary server info is stored, the enterprise chosen and the connection reset in that
        // order, then the screen finishes so back does not return here.
        AccountManager.getInstance().setTempServerInfo(AKCDiscoverManager.getInstance().lastServerSearchKey, curServer.enterpriseId)
        EnterpriseManager.getInstance().chooseEnterprise(info)
        XMPPConnectionManager.getInstance().resetConnection()
        startActivity(Intent(this, BoxTalkMasterSuccessActivity::class.java))
        finish()
    }

    fun initView() {
        val stringBuilder = SpannableString(getString(StringRes.boxtalk_check_master_hint))
        val color = ForegroundColorSpan(Color.parseColor("#333333"))
        // The span is applied only when the hint has exactly 31 characters, colouring characters
        // 12 to 17 (end exclusive); hints of any other length stay uncoloured.
        if (stringBuilder.length == 31) {
            stringBuilder.setSpan(color, 12, 18, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
        }
        findViewById<TextView>(ViewIds.box_off_line).text = stringBuilder
        findViewById<TextView>(ViewIds.back).setOnClickListener { closeActivity(it) }
        // Links the password switch view to the code input so it can toggle visibility.
        AKTools.addClickListenerForPasswordSwitch(findViewById<ClearEditText>(ViewIds.codeInput),
                findViewById(ViewIds.passwordSwitch))
        findViewById<TextView>(ViewIds.check).setOnClickListener { onCheckClick(it) }
        // Starts disabled; afterTextChanged enables it once the input has at least one character
        // and disables it again when the input is empty.
        findViewById<TextView>(ViewIds.check).isEnabled = false
        findViewById<ClearEditText>(ViewIds.codeInput).addTextChangedListener(object : TextWatcher {

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                findViewById<TextView>(ViewIds.check).isEnabled = findViewById<ClearEditText>(ViewIds.codeInput).text.length > 0
            }
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(LayoutRes.activity_box_talk_check_master)
        initView()
    }
}
