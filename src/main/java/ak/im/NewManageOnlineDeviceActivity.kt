/*
 * Shows the account's trusted devices. Each onResume puts up a progress dialog and requests the
 * device list, and the response is filtered, turned into DeviceBean objects, sorted and pushed to
 * the RecyclerView adapter. The list lives in the companion object, so every instance and the
 * adapter share one ArrayList, and the click handler reads it back through arrayList. The view
 * updates because that list is cleared and refilled in place before notifyDataSetChanged. The
 * single request in flight is tracked in a Disposable that is replaced on each fetch and disposed
 * in onDestroy.
 */
package ak.im

import adapter.DeviceListAdapter
import ak.im.module.DeviceBean
import ak.im.sdk.manager.AccountManager
import ak.im.ui.activity.SlideBaseActivity
import im.utils.Log
import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ids.LayoutRes
import app.StringRes
import app.ids.ViewIds
import com.asim.protobuf.Akeychat
import app.rx.RxSchedulers as SchedulerProvider
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import java.util.Comparator

/**
 * description:管理在线设备activity
 */
class NewManageOnlineDeviceActivity: SlideBaseActivity() {

    /**
     * description:调用获取在线设备列表接口
     */
    @SuppressLint("CheckResult")
    fun getDeviceList() {
        // Disposing the previous request first means that, after quick repeated resumes, only the
        // latest response updates the list.
        deviceListDisposable?.dispose()
        deviceListDisposable = AccountManager.getInstance().deviceList
                .subscribeOn(SchedulerProvider.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response -> onDeviceListResponse(response) }, { e -> onDeviceListError(e) })
    }

    /**
     * description:获取设备列表的响应结果
     * @param response : DeviceAuthListResponse
     */
    private fun onDeviceListResponse(response: Akeychat.DeviceAuthListResponse) {
        iBaseActivity.dismissPGDialog()
        // A returnCode of 0 means success. Any other code logs the description and closes the
        // screen.
        if (response.result.returnCode == 0) {
            deviceList.clear()
            val authDeviceListList: List<Akeychat.AuthDeviceInfo> = response.authDeviceListList
            for (info in authDeviceListList) {
                //不信任的设备不进入设备列表进行显示
                if (info.authDeviceType.name != Akeychat.AuthDeviceType.UnTrustDevice.name) {
                    var bean: DeviceBean
                    bean = DeviceBean(
                            info.devicename,
                            info.currentlogintime,
                            info.ip,
                            info.authDeviceType === Akeychat.AuthDeviceType.MainTrustDevice,
                            info.appversion,
                            info.isOnline,
                            info.deviceid
                    )
                    deviceList.add(bean)
                }
            }
            //将多设备排序好
            deviceList.sortWith(Comparator { first, second -> compareDevices(first, second) })
            //刷新列表
            deviceListAdapter?.notifyDataSetChanged()
        } else {
            Log.i("NewManageOnlineDeviceActivity", "get device list is failed,reason is " + response.result.description)
            finish()
        }
    }

    /**
     * Puts master devices first, then sorts by time in descending order. For example, with times
     * 100 and 200 on two non-master devices, second.time.compareTo(first.time) puts 200 first.
     */
    private fun compareDevices(first: DeviceBean,
                               second: DeviceBean): Int {
        //主设备排在第一位
        if (first.isMaster != second.isMaster) {
            return if (first.isMaster) -1 else 1
        }
        //其他设备以登录时间作为排序依据。
        return second.time.compareTo(first.time)
    }

    /**
     * The dialog is dismissed, but the screen stays open with whatever the shared list already
     * held.
     */
    private fun onDeviceListError(e: Throwable) {
        iBaseActivity.dismissPGDialog()
        e.printStackTrace()
        Log.e("NewManageOnlineDeviceActivity", "get device list error,reason is " + e.message)
    }

    /**
     * description:点击返回，关闭页面
     * @param view : View
     */
    private fun onBackClicked(view: View) {
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(LayoutRes.activity_new_manage_online_device)

        //初始化adapter
        deviceListAdapter = DeviceListAdapter(this, deviceList)
        val rv = findViewById<RecyclerView>(ViewIds.list)
        rv.layoutManager = LinearLayoutManager(this)
        rv.adapter = deviceListAdapter
        findViewById<TextView>(ViewIds.tv_title_back).setOnClickListener(::onBackClicked)
        deviceListAdapter?.setOnItemClickListener(object : View.OnClickListener {
            /**
             * Called when a view has been clicked.
             *
             * @param v The view that was clicked.
             */
            override fun onClick(v: View?) {
                // Relies on the adapter storing the row position in the clicked view's tag, and
                // uses that position to index the shared list.
                val position = v?.tag as Int
                val bean = arrayList[position]
                val intent = Intent(this@NewManageOnlineDeviceActivity, DeviceDetailActivity::class.java)
                intent.putExtra("deviceBean", bean)
                startActivity(intent)
            }
        })
    }

    /**
     * description: 每次恢复页面时重新获取设备列表
     */
    override fun onResume() {
        super.onResume()
        iBaseActivity.showPGDialog(getString(StringRes.please_wait))
        // Because this runs on every resume, the list is fetched again after returning from
        // DeviceDetailActivity.
        getDeviceList()
    }

    override fun onDestroy() {
        // Disposed before super.onDestroy so that a late response cannot update a destroyed
        // activity.
        deviceListDisposable?.dispose()
        deviceListDisposable = null
        super.onDestroy()
    }

    /**
     * Holds the current fetch so that the next fetch or onDestroy can cancel it.
     */
    private var deviceListDisposable: Disposable? = null

    var deviceListAdapter: DeviceListAdapter? = null

    companion object {
        /**
         * Held in the companion object, so its contents outlive any single activity instance.
         */
        private val deviceList = ArrayList<DeviceBean>()

        /**
         * 获取在线设备列表
         *
         * @return 设备列表
         */
        val arrayList: ArrayList<DeviceBean>
            get() = deviceList
    }
}
