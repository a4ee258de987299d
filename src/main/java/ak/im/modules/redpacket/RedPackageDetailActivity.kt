/*
 * Shows the details of one red packet. start packs the message body and an optional group id into
 * a nested bundle, and onCreate sets up a full-screen, title-less window before init reads those
 * extras, wires the header, button and list, and fetches the pocket detail for the wallet id. The
 * response fills the title, sender and status texts, the background image and the adapter's list.
 * Whether a group id is present chooses between the single-chat and group texts, and a spanTime
 * above zero chooses the finished texts and the x3 background over x2.
 */
package ak.im.modules.redpacket

import ak.im.sdk.manager.GlideImageManager
import ak.im.ui.activity.MainActivity
import ak.im.ui.activity.SwipeBackActivity
import im.utils.DateUtils
import im.utils.Log
import im.utils.ScreenUtils2
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import api.BaseObserver
import api.WealedgerApiProvider
import ak.im.R
import helper.DisplayNameHelper
import kotlinx.android.synthetic.main.activity_red_package_detail.*
import app.rx.RxSchedulers
import app.util.ViewUtils
import wallet.PocketDetailResponse
import wallet.RedPacketDetailAdapter

class RedPackageDetailActivity : SwipeBackActivity() {

    /**
     * Copied from redPacketBody once the extras are read; if it is null or empty, no detail
     * request is made.
     */
    private var walletId:String? = null

    private var redPacketBody: RedPacketMessageBody? = null

    private var adapter: RedPacketDetailAdapter? = null

    /**
     * Null or empty selects the single-chat texts; otherwise it drives the group branch, the
     * member display-name lookup and the adapter.
     */
    private var groupId: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // The no-title feature is requested before super.onCreate and setContentView, because
        // window features must be set before content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        doNotRefreshTitle = true
        iBaseActivity.requestFullScreenAndLayoutStable(false)
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        setContentView(R.layout.activity_red_package_detail)
        // Runs after setContentView because init reaches the layout's views through the synthetic
        // references.
        init()
    }

    /**
     * init RecyclerView
     */
    private fun initRecyclerView() {
        val layoutManager = LinearLayoutManager(this)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        mRVRedPackageDetail.layoutManager = layoutManager
        adapter = RedPacketDetailAdapter(this, groupId)
        mRVRedPackageDetail.adapter = adapter
    }

    /**
     * 初始化主页面顶部
     */
    private fun initHeader() {
        mainHeadBack.setOnClickListener { finish() }
        mainHeadBack.setOnClickListener { v -> finish() }
        // The header is moved down by the status bar height, because the window was asked to lay
        // out full screen in onCreate.
        val linearLayout = mainHeadView.layoutParams as LinearLayout.LayoutParams
        linearLayout.topMargin = ScreenUtils2.getStatusBarHeight(this)
        iBaseActivity.setLeftTextDrawableLeft(mainHeadBack, R.drawable.ic_back_white)

    }

    private fun init() {
        initHeader()
        // Extras must be read before initRecyclerView, since the adapter is built with groupId.
        readIntentExtras()
        initView()
        initRecyclerView()

        // With no wallet id the screen keeps the layout's default contents.
        if (TextUtils.isEmpty(walletId)) {
            return
        }

        // The non-null assertion holds after the emptiness check, and bindAutoDispose ties the
        // subscription to this activity.
        WealedgerApiProvider.getWealedgerAPI().getPocketDetail(walletId!!)
                .compose(RxSchedulers.applyObservableAsync())
                .`as`(bindAutoDispose())
                .subscribe(object : BaseObserver<PocketDetailResponse>() {
                    override fun onHandleSuccess(pocketDetailResponse: PocketDetailResponse) {
                        // When a group id is present, the sender name is looked up as a member of
                        // that group.
                        var  displayName: String? = if (groupId == null) {
                            DisplayNameHelper.getUserDisplayNameWithoutOrgGroup(pocketDetailResponse.data.from)
                        } else {
                            DisplayNameHelper.getGroupUserDisplayNameWithoutOrgGroup(pocketDetailResponse.data.from,groupId)
                        }

                        redPacketBody?.groupRedpocketType
                        mTVRedPackageTitle.text = pocketDetailResponse.data.title

                        if (groupId.isNullOrEmpty()){// 如果来自单聊
                            Log.i(TAG, "mGroup is null or empty, we think the chat type is single chat")
                            mTVRedPackageFrom.text = getString(R.string.ylt_red_packet_of_somebody, displayName)// 设置来自某人的红包
                            // In single chat, a spanTime above zero shows the amount as a yuan
                            // value; otherwise it shows the not-opened text with the same amount.
                            if (pocketDetailResponse.data.spanTime > 0){
                                mTVRedPackageStatus.text = getString(R.string.x_yuan, pocketDetailResponse.data.money.toFloat()) // 显示xx元
                            }else{
                                mTVRedPackageStatus.text = getString(R.string.ylt_red_packet_not_open, pocketDetailResponse.data.money.toFloat())
                            }
                        }else{
                            Log.i(TAG, "mGroup is $groupId, we think the chat type is single chat")
                            ViewUtils.visible(mLLGroupRedPacketStatus) // 显示红包领取状态
                            // Only "ave" selects the identical-amount label; any other value,
                            // including null, selects the random label.
                            val redPocketType = if (redPacketBody?.groupRedpocketType == "ave") getString(R.string.ylt_identical_red_packet) else getString(R.string.ylt_random_red_packet)
                            mTVRedPackageFrom.text = getString(R.string.ylt_red_packet_of_somebody_mode, displayName, redPocketType)
                            if (pocketDetailResponse.data.spanTime > 0){ // 红包已被抢完
                                mTVRedPackageStatus.text = getString(R.string.ylt_red_packet_over)
                                val fmt = "yyyy-MM-dd HH:mm:ss"
                                // Both times are parsed with the same pattern, and their
                                // difference is shown together with num.
                                val start = DateUtils.str2Date(pocketDetailResponse.data.createTime,fmt)
                                val end = DateUtils.str2Date(pocketDetailResponse.data.updateTime,fmt)
                                mTVGroupRedPacketStatus.text = getString(R.string.ylt_red_packet_group_time, pocketDetailResponse.data.num, DateUtils.getTimeDifference(start, end))
                            }else{ // 红包还没有被抢完，显示被领取的个数
                                // For an unfinished packet, toMoney is shown against money, and
                                // num against the count of list entries (for example, 5 and 3 when
                                // three of five are taken).
                                mTVRedPackageStatus.text = getString(R.string.ylt_red_packet_group_sum,
                                        pocketDetailResponse.data.toMoney.toFloat(), pocketDetailResponse.data.money.toFloat())
                                mTVGroupRedPacketStatus.text = getString(R.string.ylt_red_packet_group_number, pocketDetailResponse.data.num, pocketDetailResponse.data.list.size)
                            }
                        }

                        val bgUrl: String

                        // Finished packets use the theme's x3 image and others use x2, with the
                        // bundled drawable as the fallback.
                        if (pocketDetailResponse.data.spanTime > 0) {
                            bgUrl = pocketDetailResponse.data.theme.url.x3
                        } else {
                            bgUrl = pocketDetailResponse.data.theme.url.x2
                        }
                        GlideImageManager.getInstance().displayForViewBackground(bgUrl,R.drawable.ic_red_packet_detail_bg,bg, ImageView.ScaleType.CENTER_CROP)
                        adapter?.addAll(pocketDetailResponse.data.list)
                    }
                })

    }

    @SuppressLint("CheckResult")
    private fun initView() {
        mBtnMyFortune.setOnClickListener {
            // Passes 1 as the fragment index to MainActivity.startFragment.
            MainActivity.startFragment(this, 1)
        }
    }

    private fun readIntentExtras(){
        // The body and the group id both come from the nested bundle that start builds.
        val bdl = intent?.getBundleExtra("red_package_bundle_extra")
        redPacketBody = bdl?.getParcelable("red_package_body_extra")
        val bundle = intent?.getBundleExtra("red_package_bundle_extra");
        groupId = bundle?.getString("group_bundle_extra")
        walletId = redPacketBody?.walletid
    }


    fun closePage() {
        this.finish()
    }

    /**
     * Passing 0 and 0 removes the closing animation, both for the header back button and for
     * closePage.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(0, 0)
    }

    companion object {
        private val TAG = RedPackageDetailActivity::class.java.simpleName

        @JvmStatic
        fun start(activity: Activity, group: String?, redPacketMessageBody: RedPacketMessageBody) {
            val intent = Intent(activity, RedPackageDetailActivity::class.java)
            val redBundle = Bundle()

            redBundle.putParcelable("red_package_body_extra", redPacketMessageBody)
            redBundle.putString("group_bundle_extra", group)


            intent.putExtra("red_package_bundle_extra", redBundle)
            activity.startActivity(intent)
        }
    }
}
