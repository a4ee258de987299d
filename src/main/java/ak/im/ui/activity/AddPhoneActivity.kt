/*
 * Shows a list of phone-contact users that can be added as friends, and runs the add-friend flow
 * for them. onCreate calls init, which wires the title, search bar and list. If UserManager holds
 * a selected-user list, init adopts it and calls refresh to switch between the list and the empty
 * layout. Tapping a row stores that user in selectedUser and starts AkeyChatUtils.addFriend, and
 * onActivityResult later reads selectedUser, so a tap has to come first. EventBus handlers keep
 * the adapter in step between onCreate and onDestroy, and onPause clears the shared selected-user
 * list.
 */
package ak.im.ui.activity

import ak.application.AKApplication
import ak.im.module.Notice
import ak.im.module.User
import ak.im.sdk.manager.AKeyManager
import ak.im.sdk.manager.AppConfigManager
import ak.im.sdk.manager.NoticeManager
import ak.im.sdk.manager.UserManager
import ak.im.ui.view.FriendListAdapter
import im.utils.AkeyChatUtils
import im.utils.DateUtils
import im.utils.EventBusUtils
import im.utils.Log
import im.utils.StringUtils

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

import app.event.ContactSelectEvent
import app.event.FriendAddedEvent
import app.event.UserRemovedEvent

import app.ids.DrawableRes
import app.ids.LayoutRes
import res.StringRes
import app.ids.ViewIds

import app.util.ViewUtils

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class AddPhoneActivity : SwipeBackActivity() {

    private var titleBackView: TextView? = null
    private var titleShareView: ImageView? = null

    private var alphabeticText: TextView? = null
    private var inviteText: String? = null
    private var noContactsLayout: LinearLayout? = null
    private var contactsList: ListView? = null
    /**
     * Starts empty and is handed to the adapter in init. When init later replaces it with the
     * selected users, the adapter was built with the earlier list object, so refresh passes the
     * new one through setUserList.
     */
    private var users: MutableList<User> = mutableListOf()
    private var adapter: FriendListAdapter? = null
    /**
     * Set by a row click and read in onActivityResult. It stays null until a row has been tapped.
     */
    private var selectedUser: User? = null
    private var notice: Notice? = null

    private var searchLayout: View? = null

    var mUnAddCount: Int = 0

    private val itemClickListener = View.OnClickListener { view ->
        val tmpUser = view.tag as User
        selectedUser = tmpUser
        AkeyChatUtils.addFriend(tmpUser, this@AddPhoneActivity)
    }

    private fun closeOnClick(v: View) {
        finish()
    }

    private fun onSecurityChanged() {
        updateTitleBackground()
    }

    private fun searchClick(hint: String, v: View) {
        AkeyChatUtils.startSearchActivity(this, "user_search", true, hint)
    }

    @SuppressLint("CheckResult")
    private fun init() {
        titleBackView = findViewById<View>(ViewIds.tv_title_back) as TextView
        titleBackView?.setOnClickListener(View.OnClickListener { closeOnClick(it) })
        // Keeps the title share view's background in step with AKeyManager's security state
        // through updateTitleBackground.
        iBaseActivity.registerSecurityChangedListener {
            this.onSecurityChanged()
        }
        titleShareView = findViewById<View>(ViewIds.iv_title_share) as ImageView
        ViewUtils.gone(titleShareView)
        noContactsLayout = findViewById<View>(ViewIds.no_contacts_layout) as LinearLayout
        searchLayout = findViewById(ViewIds.ll_search)
        val hint = getString(StringRes.search_hint)
        searchLayout?.setOnClickListener { searchClick(hint, it) }
        alphabeticText = findViewById<View>(ViewIds.alphabetic_txt) as TextView
        contactsList = findViewById<View>(ViewIds.contacts_list) as ListView
        adapter = FriendListAdapter(context, users, itemClickListener)
        contactsList!!.adapter = adapter

        // The selected-user list is read only here, once per creation. onPause clears it from
        // UserManager, so it is gone after the screen is left.
        if (UserManager.getInstance().selectedUsers != null) {
            EventBus.getDefault().post(ContactSelectEvent(0, false))
            AppConfigManager.getInstance().signUp = false
            users = UserManager.getInstance().selectedUsers
            refresh()
        }
        // inviteText starts null and is set only here, so this branch always runs on creation. It
        // formats the invite-link string with the app name passed twice.
        if (inviteText == null || inviteText!!.isEmpty()) {
            inviteText =  getString(StringRes.enterprise_sms_invite_link)
            inviteText = String.format(inviteText!!,AKApplication.getAppName(),AKApplication.getAppName())
        }
    }


    private fun updateTitleBackground() {
        if (AKeyManager.isSecurity()) {
            titleShareView?.setBackgroundResource(DrawableRes.sec_title_selector)

        } else {
            titleShareView?.setBackgroundResource(DrawableRes.unsec_title_selector)
        }
    }

    override
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only RESULT_OK results are handled. Any other result code, or a request code other than
        // 50 or 51, does nothing.
        if (resultCode == RESULT_OK) {
            var tips: String?
            when (requestCode) {
                50 -> {
                    tips = data?.getStringExtra("ver_tips_key")
                    Log.i("AddPhoneActivity","modify user key,jid:" + data?.getStringExtra("aim_user"))
                    val mSelectedUser = selectedUser
                    adapter?.notifyDataSetChanged()
                    refresh()
                    // An empty tips string becomes null, so addUser receives either real text or
                    // null.
                    if (tips == null || tips.isEmpty()) {
                        tips = null
                    }
                    // A return of -1L counts as a failed write of the request notice, and then
                    // addUser is skipped. The branch does not check selectedUser for null before
                    // using it.
                    if (NoticeManager.getInstance().newAddFriendRequestNotice(mSelectedUser) != -1L) {
                        AkeyChatUtils.addUser(mSelectedUser, tips, true)
                    } else {
                        Log.d("AddPhoneActivity", "The database did not write data")
                    }

                }
                51 -> {
                    tips = data?.getStringExtra("ver_tips_key")
                    Log.i("AddPhoneActivity","again-modify user key,jid:" + data?.getStringExtra("aim_user"))
                    val user = selectedUser
                    // Unlike the request code 50 branch, this one passes false as the last
                    // argument and calls addUser without first writing a new notice.
                    AkeyChatUtils.addUser(user, if (tips == null || tips.isEmpty()) null else tips, false)
                    // user!! throws if no row was tapped before this result arrived.
                    val notices = NoticeManager.getInstance().getNoticeByWith(user!!.jid)
                    // Only a single matching notice is updated. Its time is set to now, and a
                    // hidden notice is switched to display. With zero or several matches, nothing
                    // changes.
                    if (notices != null && notices.size == 1) {
                        notice = notices[0]
                        NoticeManager.getInstance().updateTimeById(notice!!.id, DateUtils.getCurDateStr())
                        if (notice!!.dispStatus == "hide") {
                            NoticeManager.getInstance().updateDispStatusById(notice!!.id, "display")
                        }
                    }
                }


            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Android requires window features to be requested before any content is set, so this has
        // to precede setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(LayoutRes.activity_add_phone)
        // Registered here and unregistered in onDestroy, so the Subscribe handlers run only in
        // between.
        EventBusUtils.register(this)
        init()
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBusUtils.unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: UserRemovedEvent) {
        val removedUser = event.user
        adapter?.deleteOneFriend(removedUser)
    }

    override fun onPause() {
        super.onPause()
        // Clears the shared selected-user list that init read, each time the screen loses focus.
        UserManager.getInstance().clearSelectedUsers()
    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * The list is shown when there is at least one user. With no users, the no-contacts layout
     * is shown instead.
     */
    fun refresh() {
        // For example, three users hide the empty layout, show the list and hand all three to the
        // adapter. Zero users show the empty layout and leave the adapter unchanged.
        if (users.size > 0) {
            ViewUtils.gone(noContactsLayout)
            ViewUtils.visible(contactsList)
            adapter?.setUserList(users)
            adapter?.notifyDataSetChanged()

        } else {
            ViewUtils.visible(noContactsLayout)
            ViewUtils.gone(contactsList)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: FriendAddedEvent) {
        val user = event.user
        // The user is added to the list only if UserManager already counts them as a friend.
        if (UserManager.getInstance().isMyFriend(user.jid)) {
            adapter?.addOneFriend(user)
        }
    }

    companion object {

        /**
         * Builds one User per input string. For each string, a phone number is taken from it and
         * looked up in phoneContacters. That name, or the number itself when the lookup gives null
         * or empty, becomes both phoneName and nickName. An empty input list gives an empty
         * result.
         */
        fun filledUsers(users: List<String>): List<User> {
            val result = mutableListOf<User>()
            users.forEach { phoneName ->
                val user = User()
                val phoneNumber = StringUtils.getCellphoneByName(phoneName)
                var akName: String? = UserManager.getInstance().phoneContacters[phoneNumber]
                if (akName == null || akName.isEmpty()) {
                    akName = phoneNumber
                }
                user.phoneNumber = phoneNumber
                user.phoneName = akName
                user.nickName = akName
                result.add(user)
            }
            return result
        }
    }
}
