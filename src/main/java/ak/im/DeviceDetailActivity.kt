/*
 * Shows the details of one device record passed in by the launching intent, and lets the user
 * revoke that device or force it offline. onCreate reads the parcelable "deviceBean" extra before
 * calling init. init fills the views from it and wires two buttons to confirmation dialogs.
 * Confirming calls cancelMaster or loginOut, which run the request on the io scheduler and handle
 * the result on the main thread. bindAutoDispose ties each request to this activity's lifecycle.
 */
package ak.im

import ak.im.module.DeviceBean
import ak.im.sdk.manager.AppConfigManager
import ak.im.ui.activity.SwipeBackActivity
import im.utils.Log
import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import android.view.Window
import app.ext.gone
import app.ext.visible
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_device_detail.*
import ak.im.callback.SecurityExitThread

class DeviceDetailActivity : SwipeBackActivity() {

    /**
     * Null until onCreate reads the intent extra. init treats a null bean as neither master nor
     * online, so both badges are hidden.
     */
    var deviceBean : DeviceBean? = null
    fun init() {
        val master = deviceBean?.isMaster ?:false
        val online = deviceBean?.isOnline ?:false
        tv_title_back.setOnClickListener { finish() }
        device_name.text = deviceBean?.deviceName
        if (master) {
            this.master.visible()
        } else {
            this.master.gone()
        }
        if (online){
            this.online.visible()
        } else {
            this.online.gone()
        }
        device_time.text = deviceBean?.deviceTime
        device_ip.text = deviceBean?.deviceIp
        device_version.text = deviceBean?.appVersion
        // The button label and the later confirmation text both follow the master flag, so a
        // master device gets the cancel-master wording in both places.
        cancel_btn.text = if (master) getString(R.string.cancel_master_device) else getString(R.string.cancel_authorization_device)

        cancel_btn.setOnClickListener {
            val content = getString(if (master) R.string.cancel_master_device_hint else R.string.cancel_authorization_device_hint)
            iBaseActivity.showAlertDialog(content, View.OnClickListener {
                iBaseActivity.dismissAlertDialog()
                // This is checked again inside the dialog callback because cancelMaster needs a
                // device id. With no bean the screen just closes.
                if (deviceBean == null){
                    Log.e("DeviceDetailActivity","deviceBean is null,finish it")
                    finish()
                } else {
                    try {
                        cancelMaster(deviceBean!!.deviceId,master)
                    } catch (e : Throwable){
                        e.printStackTrace()
                        Log.e("DeviceDetailActivity",e.message)
                    }
                }
            })
        }
        // Forcing a device offline is offered only for an online device that is not the master.
        // For example, master=false and online=true shows the button, while master=true hides it
        // whatever online is.
        login_out.visibility = if (master || !online) View.GONE else View.VISIBLE
        login_out.setOnClickListener {
            iBaseActivity.showAlertDialog("强制设备下线，在下次登录时需要手动输入账号密码", View.OnClickListener {
                loginOut(deviceBean!!.deviceId)
            })
        }
    }

    @SuppressLint("CheckResult")
    fun loginOut(id: String) {
        AppConfigManager.getInstance().offLineDevice(id)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .`as`(bindAutoDispose())
                .subscribe({
                    // A return code of 0 means success and closes the screen. Any other code, or
                    // an error from the request, shows the failure toast and keeps the screen
                    // open.
                    if (it.result.returnCode == 0) {
                        iBaseActivity.showToast("操作成功")
                        finish()
                    } else {
                        iBaseActivity.showToast("操作失败")
                    }
                }, {
                    it.printStackTrace()
                    iBaseActivity.showToast("操作失败")
                })
    }


    @SuppressLint("CheckResult")
    fun cancelMaster(id: String, isMaster: Boolean) {
        AppConfigManager.getInstance().cancelDevice(id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .`as`(bindAutoDispose())
                .subscribe({
                    if (it.result.returnCode == 0) {
                        iBaseActivity.showToast("操作成功")
                        // Cancelling the master device shows a progress dialog and starts
                        // SecurityExitThread with this activity and 1 instead of finishing.
                        // Cancelling any other device just closes this screen.
                        if (isMaster){
                            iBaseActivity.showPGDialog(getString(R.string.exiting_mixin))
                            SecurityExitThread(this,1).start()
                        }else{
                            finish()
                        }
                    } else {
                        iBaseActivity.showToast("操作失败")
                    }
                }, {
                    it.printStackTrace()
                    iBaseActivity.showToast("操作失败")
                })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device_detail)
        // This must run before init, which reads deviceBean to fill every view.
        deviceBean = intent.getParcelableExtra("deviceBean")
        init()
    }
}
