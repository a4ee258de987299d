/*
 * Shows the box-server list for the current account: a fixed first row, then rows fetched from the
 * network, then rows built from the locally known friend servers. initData rebuilds the list from
 * AppConfigManager and fetches other-box info. When that request ends, whether it succeeds or
 * fails, initData fetches record info. Rows from both requests are staged in tempList and inserted
 * after the first row in one step. A generation counter drops responses from an earlier load.
 * Search mode snapshots the list into forSearchList and filters it by server id, and the back
 * button switches between closing search and finishing the activity.
 */
package ak.im.ui.activity

import adapter.OtherBoxAdapter
import ak.im.module.ServerInfo
import ak.im.sdk.manager.AppConfigManager
import im.utils.AkeyChatUtils
import im.utils.EventBusUtils
import im.utils.Log
import android.annotation.SuppressLint
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.Window
import androidx.recyclerview.widget.LinearLayoutManager
import api.BoxApi
import app.event.OtherServerInfoChangedEvent
import app.event.ReqCountResetEvent
import kotlinx.android.synthetic.main.activity_add_server.*
import io.reactivex.android.schedulers.AndroidSchedulers
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import ak.im.R
import io.reactivex.schedulers.Schedulers
import app.util.ViewUtils.gone
import app.util.ViewUtils.visible

class AddBoxActivity : SwipeBackActivity() {
    /**
     * Recreated by initData and openSearch, both times over datas, so the adapter always reads the
     * list that is mutated in place below.
     */
    var adapter: OtherBoxAdapter? = null
    /**
     * The rows currently displayed; changed in place and followed by notifyDataSetChanged rather
     * than replaced.
     */
    var datas = ArrayList<ServerInfo>()
    /**
     * Remote rows staged across the two requests of one load; cleared at the start of each
     * initData.
     */
    var tempList = ArrayList<ServerInfo>()
    /**
     * Copy of datas taken when search opens; searchLocal filters this copy, never datas itself.
     */
    var forSearchList = ArrayList<ServerInfo>()
    /**
     * Incremented on each initData; network callbacks capture it and return early once a newer
     * load has started, so a stale reply is not merged into the rebuilt list.
     */
    private var loadGeneration = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        // Window features must be requested before content is set, so this runs before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_server)
        // Registered before initData, and unregistered in onDestroy, so an OtherServerInfoChangedEvent that
        // arrives during setup still reaches this instance.
        EventBusUtils.register(this)
        initData()
        initView()
    }


    override fun onDestroy() {
        super.onDestroy()
        EventBusUtils.unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: OtherServerInfoChangedEvent) {
        // Any OtherServerInfoChangedEvent rebuilds the whole list and issues both network requests again.
        initData()
    }

    override fun onResume() {
        super.onResume()
        // Every return to the foreground clears the pending request count on the server and drops
        // any stored notice.
        clearReqCount()
        AppConfigManager.otherBoxNotice = null
    }

    fun initView() {
        search.setOnClickListener { view ->
            openSearch(view)
        }
        search_input.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Every text change reruns the filter, including the reset done in closeSearch.
                searchLocal()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })
        back.setOnClickListener { view ->
            finishFromBackButton(view)
        }
    }

    fun searchLocal() {
        // Empty input shows nothing rather than the full list, because openSearch emptied datas
        // and this branch keeps it empty.
        if (search_input.text.isNullOrEmpty()) {
            datas.clear()
        } else {
            // This first pass only decides whether no_result is shown; matching is a
            // case-sensitive substring test on server_id.
            var mDatas = forSearchList.filter {
                it.server_id.contains(search_input.text)
            }
            if (mDatas.isEmpty()) {
                visible(no_result)
            } else {
                gone(no_result)
                // When something matches, the list is filtered again so that rows with an empty
                // server_id stay beside the matches, while rows with infoType 2 are dropped.
                // Example: servers abc and xyz with input ab keep abc plus every empty-id row
                // whose infoType is not 2.
                mDatas = forSearchList.filter { it ->
                    (it.server_id.contains(search_input.text) || it.server_id.isNullOrEmpty()) && it.infoType != 2
                }
            }
            datas.clear()
            datas.addAll(mDatas)
        }
        adapter?.notifyDataSetChanged()
    }


    /**
     * 初始化数据
     * 1.从本地中初始化数据
     * 2.从服务器上获取数据
     */
    @Synchronized
    fun initData() {
        // Starts from an empty list each time, so repeated calls from the event, delete-all and
        // closing search never duplicate rows.
        datas.clear()
        val config = AppConfigManager.getInstance()
        //处理本地数据
        datas.add(
            ServerInfo(
                "",
                "",
                false,
                false,
                OtherBoxAdapter.Constants.DONE,
                2,
                0
            )
        )
        // The heading row for local servers is added only when at least one friend server exists.
        if (config.friendServers.size > 0)
            datas.add(
                ServerInfo(
                    "",
                    getString(R.string.box_content_10),
                    false,
                    false,
                    OtherBoxAdapter.Constants.DONE,
                    0,
                    0
                )
            )
        else
            falseHasData()
        // Local rows follow the enumeration order of friendServers; the remote rows are later
        // inserted ahead of them.
        val enumeration = config.friendServers.elements()
        enumeration
            .iterator()
            .withIndex()
            .forEach {
                val index = it.index
                val v = it.value
                var listIndex = 0
                // Example: 3 servers give listIndex 1, 0, 2; a single server gets 3.
                if (config.friendServers.size != 1) {
                    if (index == 0) {
                        listIndex = 1
                    } else if (index == config.friendServers.size - 1) {
                        listIndex = 2
                    }
                } else {
                    listIndex = 3
                }
                datas.add(
                    ServerInfo(
                        v.id, "", v.allowSelfAddFriend, v.allowOtherAddFriend,
                        OtherBoxAdapter.Constants.DONE, 1, listIndex
                    )
                )
            }

        // A fresh adapter with stable ids is attached on every rebuild, always over the same datas
        // list.
        adapter = OtherBoxAdapter(this, datas)
        adapter?.setHasStableIds(true)
        content_list.adapter = adapter
        content_list.layoutManager = LinearLayoutManager(this)

        //处理网络访问数据
        iBaseActivity.showPGDialog(getString(R.string.waiting))
        tempList.clear()
        // getRecordInfo reads loadGeneration when it is called, which happens inside these
        // callbacks after the check, so it inherits this load's generation.
        val generation = ++loadGeneration
        AkeyChatUtils.boxtalkBaseApi()
            .create(BoxApi::class.java)
            .requestOtherBoxInfo(
                config.accessToken
            )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                if (generation != loadGeneration) return@subscribe
                // Only a successful reply resets currentWaitDealServerInfo; a non-zero code keeps
                // the previous cache and adds nothing to tempList.
                if (it.returnCode == 0) {
                    //清除缓存
                    AppConfigManager.getInstance().currentWaitDealServerInfo.clear()

                    if (it.list != null && it.list.size > 0) {
                        //换行
                        tempList.add(
                            ServerInfo(
                                "", getString(R.string.box_content_5), false, false,
                                OtherBoxAdapter.Constants.DONE, 0, 0
                            )
                        )
                        // Each entry is cached by server_id, so a duplicate id keeps only the last
                        // entry. Its layoutType is reset here before getRecordInfo assigns
                        // positions.
                        it.list.forEach { info ->
                            AppConfigManager.getInstance().currentWaitDealServerInfo[info.server_id] =
                                info
                            info.layoutType = 0
                            info.infoType = 1
                            tempList.add(info)
                        }
                    }
                } else
                    Log.i(TAG, "it code is ${it.returnCode},description is ${it.description}")
                // Reached on both success and failure of the first request, so the list is always
                // merged from whatever tempList holds.
                getRecordInfo()
            }, {
                if (generation != loadGeneration) return@subscribe
                falseData()
                it.printStackTrace()
                getRecordInfo()
                Log.i(TAG, "requestOtherBoxInfo failed,reason is ${it.message}")
            })
        // Runs at once, before either response arrives, and hides a no_result left over from a
        // search.
        gone(no_result)
    }

    fun falseData() {
    }

    fun falseHasData() {
    }

    //获取记录
    fun getRecordInfo() {
        val generation = loadGeneration
        AkeyChatUtils.baseApi(true)
             .create(BoxApi::class.java)
             .recordInfo
             .subscribeOn(Schedulers.io())
             .observeOn(AndroidSchedulers.mainThread())
             .subscribe({
                 if (generation != loadGeneration) return@subscribe
                 iBaseActivity.dismissPGDialog()
                 if (it.returnCode != 0 /*检验是否成功*/) {
                     Log.i(
                         DealAddBoxActivity.TAG,
                         "agreeOrRefuse failed,reason is ${it.description},code is ${it.returnCode}"
                     )
                 } else {
                     // Adds the heading only if the first request contributed none, so it appears
                     // at most once.
                     if (tempList.size == 0 && it.list.size > 0)
                         tempList.add(
                             ServerInfo(
                                 "", getString(R.string.box_content_5), false, false,
                                 OtherBoxAdapter.Constants.DONE, 0, 0
                             )
                         )
                     it.list.forEach {
                         it.layoutType = 0
                         it.infoType = 1
                         tempList.add(it)
                     }
                 }
                 // Index 0 is the heading, so positions start at 1. Example: heading plus three
                 // entries (size 4) gives indexes 1, 2, 3 layoutType 1, 0, 2; heading plus one
                 // entry (size 2) gives index 1 layoutType 3.
                 if (tempList.size > 2) {
                     tempList[1].layoutType = 1
                     tempList[tempList.lastIndex].layoutType = 2
                 } else if (tempList.size == 2) {
                     tempList[1].layoutType = 3
                 }
                 // Inserted at index 1, after the fixed first row and before the local
                 // friend-server rows.
                 datas.addAll(1, tempList)
                 adapter?.apply {
                     notifyDataSetChanged()
                 }
             }, {
                 if (generation != loadGeneration) return@subscribe
                 iBaseActivity.dismissPGDialog()
                 // The failure path still merges what the first request staged, with the same
                 // position rules.
                 if (tempList.size > 2) {
                     tempList[1].layoutType = 1
                     tempList[tempList.lastIndex].layoutType = 2
                 } else if (tempList.size == 2)
                     tempList[1].layoutType = 3
                 datas.addAll(1, tempList)
                 adapter?.apply {
                     notifyDataSetChanged()
                 }
                 it.printStackTrace()
                 Log.i(DealAddBoxActivity.TAG, "changeBtn failed,reason is ${it.message}")
             })
    }

    /**
     * 删除所有数据
     */
    fun deleteAll() {
        // Only the confirm listener starts the deletion; cancel just closes the dialog.
        iBaseActivity.showAlertDialog(getString(R.string.box_content_47),
                getString(R.string.box_content_48),
                getString(R.string.relieve),
                getString(R.string.cancel),
                R.color.cancel_read,
                R.color.blue_3c,
                View.OnClickListener
                { view ->
                    onDeleteAllConfirm(view)
                }, View.OnClickListener { view ->
            onDeleteAllCancel(view)
        })
    }

    private fun onDeleteAllConfirm(view: View) {
        iBaseActivity.dismissAlertDialog()
        iBaseActivity.showPGDialog(getString(R.string.waiting))
        // Asks the server to delete every box by passing all instead of a single id.
        AkeyChatUtils.boxtalkBaseApi()
                .create(BoxApi::class.java)
                .deleteOtherBox(AppConfigManager.getInstance().accessToken,
                "all")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({

                    iBaseActivity.dismissPGDialog()
                    if (it.returnCode == 0) {
                        iBaseActivity.showToast(getString(R.string.delete_success))
                        // The local friendServers copy is cleared only after the server confirms,
                        // then initData rebuilds the list and fetches again.
                        AppConfigManager.getInstance().friendServers.clear()
                        initData()
                    } else {
                        iBaseActivity.showToast(it.description)
                        Log.i(
                            DealAddBoxActivity.TAG,
                            "deleteAllBox failed,reason is ${it.description},code is ${it.returnCode}"
                        )
                    }
                }, {
                    iBaseActivity.dismissPGDialog()
                    // A transport failure only reports an error and leaves local data as it was.
                    iBaseActivity.showToast(getString(R.string.delete_failed))
                    it.printStackTrace()
                    Log.i(DealAddBoxActivity.TAG, "deleteAllBox failed ,reason is ${it.message}")
                })
    }

    private fun onDeleteAllCancel(view: View) {
        iBaseActivity.dismissAlertDialog()
    }

    @SuppressLint("CheckResult")
    fun clearReqCount() {
        Log.i(TAG, "last_connect_req_count is ${AppConfigManager.lastConnectReqCount}")
        // Skips the network call when nothing is pending. On success the count is zeroed locally
        // and ReqCountResetEvent(0) informs other subscribers.
        if (AppConfigManager.lastConnectReqCount != 0) {
            AkeyChatUtils.baseApi(true)
                .create(BoxApi::class.java)
                .clearReq(
                    "all"
                )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // A non-zero returnCode leaves lastConnectReqCount unchanged, so the next
                    // onResume tries again.
                    if (it.returnCode != 0 /*检验是否成功*/) {
                        Log.i(
                            TAG, "response is ${
                                it.description
                            }"
                        )
                    } else {
                        AppConfigManager.lastConnectReqCount = 0
                        EventBusUtils.sendEvent(
                            ReqCountResetEvent(
                                0
                            )
                        )
                    }
                }, {
                    Log.i(TAG, "clearReqCount failed ,reason is ${it.message}")
                })
        }
    }


    //搜索编辑框
    private fun openSearch(view: View) {
        // The current rows are copied for searchLocal, and datas is emptied so the search view
        // starts blank.
        forSearchList.clear()
        forSearchList.addAll(datas)
        datas.clear()
        adapter = OtherBoxAdapter(this, datas)
        content_list.adapter = adapter
        gone(search)
        gone(title_hint)
        visible(search_input)
        // Back now closes search instead of finishing; closeSearch installs a finishing handler
        // again.
        back.setOnClickListener { view ->
            closeSearch(view)
        }
    }

    //隐藏搜索编辑框
    private fun closeSearch(view: View) {
        back.setOnClickListener { view ->
            finishFromBack(view)
        }
        iBaseActivity.closeInput()
        // Clearing the input triggers searchLocal, which empties datas before initData refills it
        // from config and the network.
        search_input.setText("")
        gone(search_input)
        visible(title_hint)
        visible(search)
        initData()
    }

    /**
     * Same effect as finishFromBackButton; this one is installed after search closes, the other at
     * start.
     */
    private fun finishFromBack(view: View) {
        finish()
    }

    private fun finishFromBackButton(view: View) {
        finish()
    }

    companion object {
        /**
         * Log tag for this screen; the record-info and delete logs use DealAddBoxActivity.TAG
         * instead.
         */
        val TAG: String = "AddBoxActivity"
    }
}
