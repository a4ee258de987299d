/*
 * Shows notifications in four swipeable tabs (all, friend, group, complaint), each a
 * NotificationListFragment created with its own type string and paired with a MagicIndicator tab
 * strip. The activity registers with the event bus in onCreate and unregisters in onDestroy.
 * Between those calls a ForbiddenEvent opens a dialog, and the delete button removes the session
 * keyed by NotificationManger's notificationWith. The dialog field is shared between the event
 * handler and the button callbacks, which dereference it with !! and so rely on the handler having
 * built it first. Each onStart closes the screen if that session no longer exists.
 */
package ak.im.ui.activity

import com.magicindicator.ViewPagerHelper
import ak.im.sdk.manager.NotificationManger
import ak.im.sdk.manager.SessionManager
import ak.im.ui.view.ColorFlipPagerTitleView
import im.utils.AkeyChatUtils
import im.utils.EventBusUtils
import im.utils.Log
import ak.view.AKeyDialog
import adapter.FragmentListAdapter
import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.Window
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import app.event.ForbiddenEvent
import event.RefreshMainEvent
import app.ids.ColorRes
import app.ids.LayoutRes
import ids.StringRes
import app.ids.ViewIds
import com.magicindicator.buildins.UIUtil
import com.magicindicator.MagicIndicator
import com.magicindicator.buildins.commonnavigator.CommonNavigator
import com.magicindicator.buildins.commonnavigator.indicators.LinePagerIndicator
import com.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter
import com.magicindicator.buildins.commonnavigator.abs.IPagerIndicator
import com.magicindicator.buildins.commonnavigator.abs.IPagerTitleView
import notification.NotificationListFragment
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class NotificationListActivity :SwipeBackActivity(), IBaseActivityHolder {

    /**
     * Assigned only in onEventMainThread, where each new ForbiddenEvent replaces the previous
     * reference; the dismiss callbacks assume it is non-null.
     */
    var dialog: AKeyDialog? = null

    /**
     * Finishes directly rather than delegating to the superclass back handling.
     */
    override fun onBackPressed() {
        finish()
    }

    private fun onBackClicked(view: View) {
        onBackPressed()
    }

    /**
     * The session type string and the holder's iBaseActivity are passed along with the id; this
     * screen does not handle the result itself.
     */
    private fun onDeleteClicked(view: View){

        SessionManager.getInstance().deleteSession(NotificationManger.getInstance().notificationWith,
                "session_type_notification",iBaseActivity,true)
    }

    /**
     * Positive button of the two-button dialog: dismisses, returns to the main activity, then
     * posts a RefreshMainEvent on the event bus.
     */
    private fun onDeleteConfirmed(view: View){
        dialog!!.dismiss()
        AkeyChatUtils.switchToMainActivity(this)
        EventBusUtils.sendEvent(RefreshMainEvent())

    }

    private fun onDialogCancelled(view: View){
        dialog!!.dismiss()
    }

    private fun onDialogKnown(view: View) {
        dialog!!.dismiss()
    }

    /**
     * requestWindowFeature must precede super.onCreate and setContentView, because Android rejects
     * window features once content is added.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(LayoutRes.activity_notification)
        EventBusUtils.register(this)
        initView()
    }



    /**
     * Running the check on every onStart, not only in onCreate, catches a session removed while
     * the screen was stopped.
     */
    override fun onStart() {
        super.onStart()
        finishWhenUnSe()
    }

    /**
     * Closes the screen once its notification session is gone (deleted here or from another
     * device) while the screen was in the background.
     */
    private fun finishWhenUnSe() {
        val with = NotificationManger.getInstance().notificationWith
        // An empty id skips the lookup, so the screen stays open; otherwise a null session from
        // SessionManager closes it.
        if (with.isNotEmpty() && SessionManager.getInstance().getAKSession(with) == null) finish()
    }

    override fun onDestroy() {
        EventBusUtils.unregister(this)
        super.onDestroy()
    }

    /**
     * MAIN thread mode lets the handler build and show a dialog even when the event is posted from
     * a background thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: ForbiddenEvent) {
        Log.i("NotificationListActivity", "AddFriendFailedEvent " + event.tips)
        dialog = AKeyDialog(this)
        // TextUtils.isEmpty covers both null and "", so either falls back to the
        // forbidden_add_friend string.
        dialog!!.setTip(if (TextUtils.isEmpty(event.getTips())) getString(StringRes.forbidden_add_friend) else event.getTips())
        // twoBtn selects delete/cancel buttons; otherwise a single acknowledge button is shown.
        if(event.twoBtn){
            dialog!!.setPositiveButton(getString(StringRes.do_delete),{onDeleteConfirmed(it)})
            dialog!!.setNegativeButton(getString(StringRes.cancel),{onDialogCancelled(it)})
        }else{
            dialog!!.setPositiveButton(getString(StringRes.know), { onDialogKnown(it) })
        }
        dialog!!.show()
    }

    /**
     * Fragments and titles must stay in the same order, because a tab's index is used directly as
     * the ViewPager page.
     */
    fun initView(){

        findViewById<ImageView>(ViewIds.mIVBack).setOnClickListener{ onBackClicked(it) }
        findViewById<ImageView>(ViewIds.mIVDelete).setOnClickListener{onDeleteClicked(it)}


        var fragments : MutableList<Fragment> = ArrayList()

        fragments.add(NotificationListFragment.newInstance("type_notification_fragment_all"))
        fragments.add(NotificationListFragment.newInstance("type_notification_fragment_friend"))
        fragments.add(NotificationListFragment.newInstance("type_notification_fragment_group"))
        fragments.add(NotificationListFragment.newInstance("type_notification_fragment_complaint"))


        findViewById<ViewPager>(ViewIds.mVPNotificationList).adapter = FragmentListAdapter(supportFragmentManager, fragments)

        val titles = listOf(
                getString(StringRes.notice_all),
                getString(StringRes.notice_friend),
                getString(StringRes.notice_group),
                getString(StringRes.complain_title)

        )

        val commonNavigator = CommonNavigator(this)
        // Adjust mode makes the tabs share the strip width instead of scrolling.
        commonNavigator.isAdjustMode = true
        commonNavigator.scrollPivotX = 0.65f

        commonNavigator.adapter = object : CommonNavigatorAdapter() {
            override fun getCount(): Int {
                // The tab count comes from titles, so adding a page needs both a fragment and a
                // title.
                return titles.size
            }

            // Lengths are converted from dp to pixels: a 2dp-high, 58dp-wide line with a 1dp
            // corner radius, colored to match the selected title.
            override fun getIndicator(context: Context): IPagerIndicator {
                val indicator = LinePagerIndicator(context)
                indicator.mode = 2
                indicator.lineHeight = UIUtil.dip2px(context, 2.0).toFloat()
                indicator.lineWidth = UIUtil.dip2px(context, 58.0).toFloat()
                indicator.roundRadius = UIUtil.dip2px(context, 1.0).toFloat()
                indicator.startInterpolator = AccelerateInterpolator()
                indicator.endInterpolator = DecelerateInterpolator(2.0f)
                indicator.setColors(ContextCompat.getColor(context, ColorRes.black_33))
                return indicator

            }

            // Unselected titles use gray_99 at 14dp, and the selected title uses black_33 at 15dp.
            override fun getTitleView(context: Context, index: Int): IPagerTitleView {

                val titleView = ColorFlipPagerTitleView(context)
                titleView.text = titles[index]
                titleView.normalColor = ContextCompat.getColor(context, ColorRes.gray_99)
                titleView.selectedColor = ContextCompat.getColor(context, ColorRes.black_33)
                titleView.normalTextSize = UIUtil.dip2px(context, 14.0).toFloat()
                titleView.selectedTextSize = UIUtil.dip2px(context, 15.0).toFloat()
                // Tapping title index 2, for example, moves the pager to the group fragment.
                titleView.setOnClickListener { findViewById<ViewPager>(ViewIds.mVPNotificationList).currentItem = index }
                return titleView
            }
        }
        findViewById<MagicIndicator>(ViewIds.mMagicIndicator).navigator = commonNavigator
        // Binding forwards pager scrolls and page changes to the indicator, so the highlight
        // follows swipes as well as taps.
        ViewPagerHelper.bind(findViewById(ViewIds.mMagicIndicator),findViewById(ViewIds.mVPNotificationList))
    }
}
