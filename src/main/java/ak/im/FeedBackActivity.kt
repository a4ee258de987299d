/*
 * Handles the feedback screen's submit button. Text typed into the input is first checked against
 * a set of debug commands that change settings or open diagnostic screens, and the log upload only
 * starts, in the background under a progress dialog, when no command matches. The outcome arrives
 * through two EventBus subscribers, so the activity registers in onCreate and unregisters in
 * onDestroy. A non-empty UrlHolder leads to submitLogUrl, an empty one closes the screen, and a
 * BaseMarker reports failure. Debug commands that show a dialog finish their work in its click
 * handlers, which write the config flag and reload the configuration.
 */
package ak.im

import ak.db.KeyValueStorage
import ak.im.module.AKCDiscoverNode
import ak.im.module.AKTextLengthInputFilter
import ak.im.module.AkeyChatX509PrivateCA
import ak.im.sdk.manager.AccountManager
import ak.im.ui.activity.ChooseEnterpriseActivity as NewChooseEnterpriseActivity
import ak.im.ui.activity.SwipeBackActivity
import ak.im.uitls.AKCAppConfiguration
import im.utils.EventBusUtils
import im.utils.FileUtil
import im.utils.Log
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.EditText
import android.widget.TextView
import app.ids.AppContextHolder
import app.ids.LayoutRes
import app.StringRes
import app.ids.ViewIds
import com.jakewharton.rxbinding2.view.RxView
import app.event.BaseMarker
import app.event.UrlHolder
import network.ApplyInfoQuery
import download.FileDownloader
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.doAsync
import java.io.File
import java.util.concurrent.TimeUnit

class FeedBackActivity: SwipeBackActivity() {

    private fun onBackClicked(v: View) {
        finish()
    }

    /**
     * Commands are tested in a fixed order, so a string matching an earlier test never reaches a
     * later one, and empty input skips them all and goes straight to the upload. Every command
     * branch returns, so the upload only runs for ordinary text.
     */
    private fun onSubmitClicked(v: Any) {

        if (!findViewById<EditText>(ViewIds.contentInput).text.isNullOrEmpty()) {
            var str = findViewById<EditText>(ViewIds.contentInput).text.toString()
            // The prefix is ten characters long, so substring(10) turns the prefix plus a host
            // into just the host, while the cancel form restores a built-in base value instead.
            if (str.startsWith("m5m#debug#")) {
                if (str.startsWith("m5m#debug#cancel")) {
                    AccountManager.getInstance().setM5MBase("base.messenger.example")
                    iBaseActivity.showToast("取消成功")
                } else {
                    str = str.substring(10)
                    Log.d("lkxc", "m5 url is $str")

                    AccountManager.getInstance().setM5MBase(str)
                    iBaseActivity.showToast("设置测试M5M成功")
                }
                return
            } else if (str.indexOf("osscenter:") == 0) {
                str = str.substring(10)
                AccountManager.getInstance().setOssCenterHost(str)
                if (str == "cancel") {
                    iBaseActivity.showToast("取消测试运维中心")
                } else {
                    iBaseActivity.showToast(resources.getString(StringRes.set_test_oss_center_success))
                }
                return
            }else if(handleDebugCommand(str)){
                // 处理调试命令
                return
            } else if (str == "#serverdebug#") {
                // Opens the enterprise chooser and closes this screen, so going back does not
                // return here.
                startActivity(Intent(this@FeedBackActivity, NewChooseEnterpriseActivity::class.java))
                finish()
                return
            } else if (str == "#blacklist#") {
                // Builds a text block with each local blacklist entry on its own line, framed by
                // *- and -* markers, then appends the pending report list as JSON, and shows it
                // all in DebugActivity.
                val sb = StringBuffer("黑名单*-\n")
                AccountManager.getInstance().blacklist.forEach {
                    str->
                    sb.append(str+"\n")
                }
                sb.append("-*\n")
                Log.i("blacklist","blacklist is $sb")
                sb.append("异常上报*-\n")
                val rs = AccountManager.getInstance().needUploadBlacklist.toJSONString()
                if(rs.isNotEmpty())
                    sb.append(rs)
                sb.append("\n-*")

                val intent = Intent(this@FeedBackActivity, DebugActivity::class.java)
                intent.putExtra("text", sb.toString())
                startActivity(intent)
                return
            } else if (str == "blacklist#debug#cancel") {
                // Empties the input, clears the local blacklist and persists the now empty list.
                findViewById<EditText>(ViewIds.contentInput).setText("")
                AccountManager.getInstance().blacklist.clear()
                AccountManager.getInstance().saveBlackList()
                iBaseActivity.showToast("已删除本地黑名单，使用内置黑名单")
                return
            }else if(str=="#destroylist#"){
                var rs = AccountManager.getInstance().needUploadBlacklist.toJSONString()
                // 仅保存前10个字符
                if(rs.length>10)
                    rs = rs.substring(0,10)
                // Stores the shortened report under black_list_report and then empties the pending
                // list it was built from.
                AccountManager.getInstance().mmkv.putString("black_list_report",rs)
                AccountManager.getInstance().needUploadBlacklist.clear()
                return
            }
        }

        Log.d("FeedBackActivity", "check content")

        // This dialog is dismissed here only when the upload throws. Otherwise it stays up until a
        // BaseMarker event dismisses it or a UrlHolder event moves the flow on.
        iBaseActivity.showPGDialog(getString(StringRes.waiting))
        // doAsync runs the upload off the main thread, which is why the failure path goes back
        // through runOnUiThread to touch the dialog.
        doAsync {
            try {
                FileUtil.uploadLogFile("beep_manual")
            } catch (e: Exception) {
                e.printStackTrace()
                Log.e("FeedBackActivity", "upload failed is ${e.message}")
                runOnUiThread { iBaseActivity.dismissPGDialog() }
            }
        }
    }

    /**
     * 处理调试过程中的命令
     * @param command 调试命令
     * @return 如果命令被处理则返回true，否则返回false
     */
    private fun handleDebugCommand(command: String): Boolean {
        // Returns true for the three command forms it recognises, so onSubmitClicked stops there.
        // Any other text returns false and continues down the chain.
        if (command.startsWith("nodes#debug#")) {
            // 测试节点命令
            iBaseActivity.showPGDialog(AppContextHolder.get().getString(StringRes.waiting))
            // replace strips every occurrence of the prefix, so nodes#debug#cancel becomes cancel,
            // and anything else is taken as the download URL.
            val nodeUrl = command.replace("nodes#debug#", "")

            if (nodeUrl == "cancel") {
                // 清除测试节点
                AKCDiscoverNode.clearNodesCache()
                iBaseActivity.dismissPGDialog()
                iBaseActivity.showAlertDialog("已退出测试节点") {
                    onDialogDismissClicked(it)
                }
                AccountManager.getInstance().allowFindSatellite=false
            } else {
                // 下载并设置测试节点
                val testNodeFile = File(FileUtil.getTestNodeFilePath())
                // The progress dialog shown above is not dismissed on this branch. The file is
                // downloaded to the test node path and handed to TestNodeSetup together with this
                // activity.
                FileDownloader(nodeUrl, TestNodeCallback()).startDownloadFile(
                    testNodeFile, TestNodeSetup(testNodeFile, this@FeedBackActivity))
            }
            return true
        } else if (command.startsWith("config#debug#")) {
            // 调试配置命令
            val part = command.split("#")
            // Only the last part after splitting on # decides the action. For example,
            // config#debug#cancel splits into config, debug and cancel and disables the test
            // config, while any other ending, even the empty one from config#debug#, enables it.
            // The flag is only written when the dialog button is clicked.
            if (part.last() == "cancel") {
                // 取消使用测试配置
                iBaseActivity.showAlertDialog("已取消使用测试配置") {
                    onCancelConfigDebugClicked(it)
                }
            } else {
                // 启用测试配置
                iBaseActivity.showAlertDialog("已使用测试配置") {
                    onEnableConfigDebugClicked(it)
                }
            }
            return true
        } else if (command == "#certdebug#") {
            // 证书调试命令，显示本地证书信息
            val intent = Intent(iBaseActivity.context, DebugActivity::class.java)
            intent.putExtra("text", AkeyChatX509PrivateCA.localCertInfo())
            iBaseActivity.context.startActivity(intent)
            return true
        }

        return false
    }

    private fun onDialogDismissClicked(v: View){
        iBaseActivity.dismissAlertDialog()
    }

    private fun onCancelConfigDebugClicked(v: View){
        iBaseActivity.dismissAlertDialog()
        // The flag is written before initConfig so that the reload reads the new value.
        KeyValueStorage.KV().putBoolean("configdebug", false)
        AKCAppConfiguration.initConfig()
    }

    private fun onEnableConfigDebugClicked(v: View){
        iBaseActivity.dismissAlertDialog()
        // Same order as the cancel handler: the flag is written first, then the configuration is
        // reloaded with it.
        KeyValueStorage.KV().putBoolean("configdebug", true)
        AKCAppConfiguration.initConfig()
    }

    /**
     * Appends the reported path to the fixed log host and sends it, with the current input text,
     * through ApplyInfoQuery while a wait dialog is shown.
     */
    private fun submitLogUrl(url: String) {
        val query = ApplyInfoQuery(this@FeedBackActivity)
        var url1 = "http://applogs.messenger.example/$url"
        iBaseActivity.showPGDialog(StringRes.please_wait)
        val text = findViewById<EditText>(ViewIds.contentInput).text.toString()
        query.queryApplyInfo(if (text.isEmpty()) "" else text, url1)
    }

    /**
     * Empties the input and shows the given message. It is public, so code outside this class can
     * call it.
     */
    fun clear(describe: String) {
        findViewById<EditText>(ViewIds.contentInput).text.clear()
        iBaseActivity.showToast(describe)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // requestWindowFeature must run before any content is set, so it comes ahead of
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(LayoutRes.activity_feed_back)
        // Caps the input at 200 characters, and the filter's message is built from the same limit.
        findViewById<EditText>(ViewIds.contentInput).filters = arrayOf(AKTextLengthInputFilter(200,getString(StringRes.code_login_11, 200)))
        // Registration is needed for the two onEventMainThread subscribers and is undone in
        // onDestroy.
        EventBusUtils.register(this)

        findViewById<TextView>(ViewIds.back).setOnClickListener(::onBackClicked)
        // throttleFirst passes the first tap and drops further taps for one second, so a double
        // tap does not start two uploads.
        RxView.clicks(findViewById<TextView>(ViewIds.btn)).throttleFirst(1, TimeUnit.SECONDS).`as`(
                bindAutoDispose()
        ).subscribe(::onSubmitClicked)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(holder: UrlHolder) {
        // An empty URL is treated as a finished submission: a success toast is shown and the
        // screen closes. A non-empty URL is forwarded to submitLogUrl.
        if (holder.url.isEmpty()) {
            Log.d("FeedBackActivity", "empty")
            iBaseActivity.showToast(getString(StringRes.submit_success))
            finish()
            return
        } else {
            Log.d("FeedBackActivity", "success")
            submitLogUrl(holder.url)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(marker: BaseMarker) {
        // Any BaseMarker event counts as a failed submission and closes the progress dialog.
        Log.d("FeedBackActivity", "failed")
        iBaseActivity.dismissPGDialog()
        iBaseActivity.showToast(getString(StringRes.submit_failed))
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBusUtils.unregister(this)
    }

}
