/*
 * Lets a user compose a review for a group (a subject, attached files and index entries with score
 * ranges) and publish it. The group is resolved in init from the "aim_group" extra, and the screen
 * closes at once if it cannot be found. A text watcher keeps subjectEmpty current, and the back
 * arrow and the back key read it to choose between closing and asking for confirmation.
 * submitReview runs local permission and input checks, calls createMucReview off the main thread,
 * and handles the reply on the main thread; on success it opens ReviewInfoActivity. Share scope
 * and title colours are kept in step through activity results and a theme broadcast that is
 * registered only between onStart and onStop.
 */
package ak.im.ui.activity

import ak.event.SpeakException
import ak.im.module.AKStrException
import ak.im.module.Group
import ak.im.module.IQException
import ak.im.sdk.manager.AccountManager
import ak.im.sdk.manager.GroupManager
import ak.im.sdk.manager.MessageManager
import ak.im.ui.view.ReviewIndexLayout
import im.utils.AkeyChatUtils
import im.utils.Log
import ak.view.AKeyDialog
import android.annotation.SuppressLint
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.text.TextUtils
import android.view.MotionEvent
import android.view.View
import android.view.Window
import android.widget.EditText
import android.widget.ScrollView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.contract.IAttachUploadPresenter
import app.ids.ActionRes
import ak.im.R
import app.presenter.AttachUploadPresenter
import app.rx.RxObserver
import app.view.RecyclerViewHost
import com.asim.protobuf.Akeychat
import io.reactivex.android.schedulers.AndroidSchedulers
import com.jakewharton.rxbinding2.widget.RxTextView
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

/**
 * Through the RecyclerViewHost members, callers can read the attachment RecyclerView and install
 * an adapter on it.
 */
class LaunchReviewActivity :SwipeBackActivity(), RecyclerViewHost{
    /**
     * The progress dialog stays up while the create request is pending; every branch of the
     * observer in submitReview dismisses it again.
     */
    private fun showPublishingDialog() {
        iBaseActivity.showPGDialog(null, getString(R.string.review_publishing))
    }

    /**
     * Stays null only if the lookup in init fails, and in that case init finishes the activity, so
     * submitReview dereferences it with !!.
     */
    private var group: Group? = null
    private var titleBackView: TextView? = null
    private var launchReviewView: TextView? = null
    private lateinit var editReviewSubject: EditText
    private var attachmentPickView: TextView? = null
    private var uploadAttachRecyclerView:RecyclerView? = null
    lateinit var reviewIndexLayout: ReviewIndexLayout
    private var mainHeadView: View? = null
    /**
     * Assigned near the end of init, after the group check, because it needs the group's simple
     * name.
     */
    private lateinit var uploadPresenter: IAttachUploadPresenter
    private var shareToView: TextView? = null
    /**
     * Holds 1, 2 or 3. updateShareToText and submitReview both map 2 to owner/managers and 3 to
     * everyone, and treat every other value as "only myself".
     */
    private var shareToScope = 1
    /**
     * True while the subject has no characters above ' ' once trimmed; it starts true so that
     * leaving an untouched screen needs no confirmation.
     */
    private var subjectEmpty = true
    @SuppressLint("ClickableViewAccessibility", "CheckResult")
    private fun init() {
        titleBackView = findViewById<View>(R.id.tv_title_back) as TextView
        launchReviewView = findViewById<View>(R.id.tv_launch_review) as TextView
        editReviewSubject = findViewById<View>(R.id.et_review_subject) as EditText
        attachmentPickView = findViewById<View>(R.id.tv_attachment_pick) as TextView
        shareToView = findViewById<View>(R.id.tv_share_to) as TextView
        // Sends the current scope and the review operation to the picker; the chosen scope comes
        // back in onActivityResult under REQ_SHARE_TO.
        shareToView?.setOnClickListener {
            val intent = Intent(this@LaunchReviewActivity, VoteReviewShareToActivity::class.java)
            intent.putExtra("share_to_k", shareToScope)
            intent.putExtra("op", OP_REVIEW)
            startActivityForResult(intent, REQ_SHARE_TO)
        }
        attachmentPickView?.setOnClickListener {
            // When the presenter reports that no more attachments may be added, the tap does
            // nothing and gives no hint.
            if(uploadPresenter.isAllowAddAttach)
                uploadPresenter.startPickFile(null)
        }

        // Once the subject runs past five lines, a drag inside it stops the parent from
        // intercepting touches, so the text box scrolls its own content instead of the page.
        // Returning false still lets the EditText handle the event as usual.
        editReviewSubject.setOnTouchListener { v, event ->
            if (editReviewSubject.lineCount > 5) {
                when (event.action) {
                    MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> v.parent.requestDisallowInterceptTouchEvent(
                        true
                    )
                    MotionEvent.ACTION_POINTER_UP -> v.parent.requestDisallowInterceptTouchEvent(false)
                }

            }
            false
        }
        // RxBinding's textChanges also emits the current text on subscription, so subjectEmpty is
        // set straight away. The trimming below uses the same rule as getTrimmedSubject.
        RxTextView.textChanges(editReviewSubject)
            .throttleFirst(0, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                val text = it.toString()
                var st = 0
                var end = text.length - 1
                var startFound = false
                // First moves st past leading characters <= ' ', then walks end back past trailing
                // ones. For "  a " this ends with st=2 and end=2, giving "a". For "   ", st passes
                // end, and subSequence(3, 3) is empty, so subjectEmpty becomes true.
                while (st <= end) {
                    val value = if (!startFound) text[st] else text[end]
                    val match = value <= ' '
                    if (!startFound) {
                        if (!match) startFound = true else st++
                    } else {
                        if (match) end-- else break
                    }
                }
                subjectEmpty = TextUtils.isEmpty(text.subSequence(st, end + 1).toString())
            }
        mainHeadView  = findViewById(R.id.main_head)
        uploadAttachRecyclerView = findViewById<View>(R.id.rv_upload_attach) as RecyclerView
        reviewIndexLayout = findViewById<View>(R.id.rl_index) as ReviewIndexLayout
        // Uses the same rule as onBackPressed: close at once when nothing was typed, otherwise ask
        // first.
        titleBackView?.setOnClickListener {
            if(subjectEmpty)
                finish()
            else
                showAbandonDialog()
        }
        launchReviewView?.setOnClickListener { submitReview() }
        // The extra carries a group name, which is first converted to a simple name and then
        // looked up. If either step yields no group, the rest of init (presenter, share text,
        // index callback) is skipped.
        group = GroupManager.getInstance()
                .getGroupBySimpleName(GroupManager.getInstance()
                .getSimpleNameByGroupname(intent.getStringExtra("aim_group")))
        if (group == null) {
            Log.w("LaunchReviewActivity", "group is null finish activity")
            finish()
            return
        }
        uploadPresenter = AttachUploadPresenter(this, iBaseActivity, group?.simpleName, 1)
        updateShareToText(shareToScope)
        val sv = findViewById<View>(R.id.sv) as ScrollView
        // The index layout is given a callback built with the page ScrollView and this activity.
        reviewIndexLayout.setAddCallback((ReviewIndexAddCallback(sv,this)))
    }

    private fun dismissPublishingDialog() {
        iBaseActivity.dismissPGDialog()
    }

    // strips characters <= ' ' from both ends of the subject
    private fun getTrimmedSubject() :String{
        val text = editReviewSubject.text.toString()
        var st = 0
        var end = text.length - 1
        var startFound = false
        while (st <= end) {
            val value = if (!startFound) text[st] else text[end]
            val match = value <= ' '
            if (!startFound) {
                if (!match) startFound = true else st++
            } else {
                if (match) end-- else break
            }
        }
        return text.subSequence(st, end + 1).toString()
    }
    /**
     * The checks run in a fixed order: permission, speaking ban, subject, pending uploads, then
     * index entries. The first check that fails shows a hint or toast and returns before any
     * request is sent.
     */
    private fun submitReview() {
        // Members who are neither owner nor manager are stopped when the group's allowMembersVote
        // flag is off.
        if (!group!!.isOwnerOrManager(AccountManager.getInstance().username) && !group!!.allowMembersVote) {
            iBaseActivity.showHintDialog(getString(R.string.review_not_allow_tips))
            return
        }
        // Blocks a non-manager in an owner-only-speaking group, and anyone who is personally
        // banned, managers included. The ban message wins when both apply.
        if (!group!!.isOwnerOrManager(AccountManager.getInstance().username) && group!!.isOnlyOwnerVoice ||
                group!!.isMemberBanSpeak(AccountManager.getInstance().username)) {
            if (group!!.isMemberBanSpeak(AccountManager.getInstance().username)) {
                iBaseActivity.showHintDialog(getString(R.string.you_had_ban))
            } else {
                iBaseActivity.showHintDialog(getString(R.string.group_banned_select_mode))
            }
            return
        }
        val subject = getTrimmedSubject()
        if (TextUtils.isEmpty(subject)) {
            iBaseActivity.showToast(getString(R.string.vote_sub_empty_hint))
            return
        }
        // Length is measured after trimming, and 2 to 1000 characters are accepted. A one-letter
        // subject is rejected, with 1 formatted into the hint.
        if (subject.length < 2 || subject.length > 1000) {
            iBaseActivity.showToast(
                    String.format(
                            getString(R.string.vote_sub_size_limit_hint),
                            subject.length))
            return
        }
        if (AccountManager.getInstance().checkSensitive(subject)) {
            iBaseActivity.showToast(getString(R.string.lng_sensitive_topic_fobid_send_info))
            return
        }
        // The request takes uploadPresenter.uploadedAttachs at submit time, so publishing waits
        // until no upload is running.
        if (uploadPresenter.isUploading) {
            iBaseActivity.showToast(getString(R.string.attachment_is_uploading_pls_wait))
            return
        }
        val voteScope = when (shareToScope) {
            2 -> Akeychat.VisiblePersonnel.MUCOWNER_AND_ADMINISTRATOR
            3 -> Akeychat.VisiblePersonnel.ALL
            else -> Akeychat.VisiblePersonnel.ONESELF
        }
        // Index checks run only when entries exist; an empty list is sent as is. A result of 1
        // means an index name is missing, 2 means a range is missing, and any other value moves on
        // to the checks of each entry.
        val mutableList = reviewIndexLayout.currentReviewIndex
        if(mutableList.isNotEmpty()) {
            val size = mutableList.size
            val first = mutableList.first()
            val check = if (size == 1)
                reviewIndexLayout.checkReviewIndexDataIsValid(first, true)
            else
                reviewIndexLayout.checkReviewIndexDataList(mutableList)
            if(check==1){
                iBaseActivity.showToast(R.string.pls_input_index)
                return
            }
            else if(check==2){
                iBaseActivity.showToast(R.string.pls_input_review_range)
                return
            }
            else{
                // checkMap detects repeated index names. forEach is inline, so each return below
                // leaves submitReview itself, and the first bad entry cancels the whole submit.
                val checkMap = hashMapOf<String, String>()
                mutableList.forEach {
                    if(checkMap.containsKey(it.index)){
                        iBaseActivity.showToast(R.string.repeated_review_index)
                        return
                    }
                    checkMap[it.index] = it.index
                    val limitMin = it.min
                    val limitMax = it.max
                    if(TextUtils.isEmpty(limitMax) || TextUtils.isEmpty(limitMin)){
                        iBaseActivity.showToast(getString(R.string.review_index_score_limit_hint))
                        return
                    }
                    // Each bound must be all digits or exactly one letter: "10" and "B" pass,
                    // while "AB" and "1.5" are rejected here.
                    val minIsNum = limitMin.matches("[0-9]+".toRegex()) || limitMin.matches("[a-zA-Z]".toRegex())
                    val maxIsNum = limitMax.matches("[0-9]+".toRegex()) || limitMax.matches("[a-zA-Z]".toRegex())
                    if(!minIsNum || !maxIsNum){
                        iBaseActivity.showToast(getString(R.string.review_index_score_limit_hint))
                        return
                    }
                    // Equal bounds such as "5"/"5" or "A"/"A" are rejected.
                    if(limitMin == limitMax){
                        iBaseActivity.showToast(getString(R.string.review_index_score_limit_hint))
                        return
                    }
                    // When both bounds are letters they must share a case: "a"/"z" passes and
                    // "a"/"Z" is rejected.
                    val minAlpha = limitMin.matches("[a-z,A-Z]+".toRegex())
                    val maxAlpha = limitMax.matches("[a-z,A-Z]+".toRegex())
                    if(minAlpha && maxAlpha){
                        if(limitMin.length>1){
                            iBaseActivity.showToast(getString(R.string.review_index_score_limit_hint))
                            return
                        }
                        else if(limitMax.length>1){
                            iBaseActivity.showToast(getString(R.string.review_index_score_limit_hint))
                            return
                        }
                        else if(limitMin.matches("[a-z]".toRegex())){
                            if(limitMax.matches("[A-Z]".toRegex())){
                                iBaseActivity.showToast(getString(R.string.review_index_score_limit_hint))
                                return
                            }

                        }
                        else if(limitMin.matches("[A-Z]".toRegex())){
                            if(limitMax.matches("[a-z]".toRegex())){
                                iBaseActivity.showToast(getString(R.string.review_index_score_limit_hint))
                                return
                            }
                        }
                    }
                    else if(minAlpha || maxAlpha){
                        iBaseActivity.showToast(getString(R.string.review_index_score_limit_hint))
                        return
                    }
                    else{
                        // Numeric bounds must both be at most 100 with min below max: "0"/"100"
                        // passes, while "50"/"20" and "0"/"101" are rejected.
                        if(limitMin.toLong()>100){
                            iBaseActivity.showToast(getString(R.string.review_index_score_limit_hint))
                            return
                        }
                        else if(limitMax.toLong()>100){
                            iBaseActivity.showToast(getString(R.string.review_index_score_limit_hint))
                            return
                        }
                        else if(limitMin.toLong()>=limitMax.toLong()){
                            iBaseActivity.showToast(getString(R.string.review_index_score_limit_hint))
                            return
                        }
                    }
                }
            }
        }
        showPublishingDialog()
        GroupManager.getInstance()
                .createMucReview(group?.simpleName, subject,
                        uploadPresenter.uploadedAttachs, voteScope,mutableList)
                .map {
                    if (it.result.returnCode == 10000000) return@map it
                    val uploadedAttachs = uploadPresenter.uploadedTransmissionBean ?: return@map it
                    if (uploadedAttachs.size == 0) return@map it
                    MessageManager.addVoteOrReviewAttachPathList(it.mucReviewId.toString(), uploadedAttachs)
                    return@map it
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        object : RxObserver<Akeychat.MucReviewCreateResponse>() {
                            // The dialog is dismissed first; then the message is picked by
                            // exception type, with a generic failure toast for anything not
                            // listed.
                            override fun onError(e: Throwable) {
                                super.onError(e)
                                dismissPublishingDialog()
                                Log.i("LaunchReviewActivity", "create muc vote excp")
                                when (e) {
                                    is IQException -> {
                                        AkeyChatUtils.handleIQException(e)
                                    }
                                    is AKStrException -> {
                                        iBaseActivity.showToast(e.des)
                                    }
                                    is SpeakException -> {
                                        // With speakFrenquency 0, the hint is formatted with the
                                        // exception's time and its first two characters are
                                        // dropped. With 1 it is formatted with "10", and otherwise
                                        // with "5".
                                        val speakLimit = if (group != null &&
                                                group!!.speakFrenquency == 0) {
                                            val string = getString(R.string.tips_group_speak_limite, e.time.toString())
                                            string.substring(2)
                                        } else
                                            getString(R.string.tips_group_speak_limite, if (group != null
                                                    && group!!.speakFrenquency == 1) "10" else "5")
                                        iBaseActivity.showToast(speakLimit)
                                    }
                                    else -> iBaseActivity.showToast(getString(R.string.review_publish_failed))
                                }
                            }

                            // finish() does not stop this method, so the detail screen is still
                            // started with the new review id and the group's simple name.
                            override fun onNext(it: Akeychat.MucReviewCreateResponse) {
                                // this return code means the user is banned from speaking
                                if (it.result.returnCode == 10000000) {
                                    iBaseActivity.closeInput()
                                    iBaseActivity.showHintDialog(getString(R.string.you_had_ban))
                                    dismissPublishingDialog()
                                    return
                                }
                                // refused (e.g. a review without an item): no review was made
                                if (it.result.returnCode != 0) {
                                    dismissPublishingDialog()
                                    iBaseActivity.showToast(getString(R.string.review_publish_failed))
                                    return
                                }
                                iBaseActivity.showToast(getString(R.string.review_publish_success))
                                dismissPublishingDialog()
                                Log.i("LaunchReviewActivity", "create muc review success,id:" + it.mucReviewId)
                                finish()
                                val intent = Intent(this@LaunchReviewActivity, ReviewInfoActivity::class.java)
                                intent.putExtra(REVIEW_ID, it.mucReviewId)
                                intent.putExtra("aim_group", group?.simpleName)
                                startActivity(intent)
                            }
                        })
    }
    /**
     * Shows the label for the same scope mapping that submitReview uses.
     */
    private fun updateShareToText(share: Int) {
        val resId = when (share) {
            2 -> R.string.group_owner_manager
            3 -> R.string.all_public
            else -> R.string.only_myself
        }
        shareToView?.setText(resId)
    }

    /**
     * Security groups get the secure title colours and everything else the normal ones; when group
     * is null nothing changes.
     */
    private fun updateTitleBarColors() {
        if (group?.isSecurity == true) {
            mainHeadView?.setBackgroundColor(resources.getColor(R.color.sec_title_unpress))
            titleBackView?.setBackgroundResource(R.drawable.sec_title_selector)
            launchReviewView?.setBackgroundResource(R.drawable.sec_title_selector)
        } else if (group != null) {
            mainHeadView?.setBackgroundColor(resources.getColor(R.color.unsec_title_unpress))
            titleBackView?.setBackgroundResource(R.drawable.unsec_title_selector)
            launchReviewView?.setBackgroundResource(R.drawable.unsec_title_selector)
        }
    }

    /**
     * Confirming closes the dialog and finishes the activity without saving; cancelling only
     * closes the dialog.
     */
    private fun showAbandonDialog(){
        val aKeyDialog = AKeyDialog(this)
        aKeyDialog.setViewWidth(330)
                .setTip(R.string.whether_to_abandon_the_review)
                .setNegativeButton(R.string.cancel) { aKeyDialog.dismiss() }
                .setPositiveButton(R.string.confirm) {
                    aKeyDialog.dismiss()
                    this@LaunchReviewActivity.finish() }.show()
    }
    /**
     * Uses a vertical LinearLayoutManager each time an adapter is installed.
     */
    override  fun inflateRecyclerView(adapter: RecyclerView.Adapter<RecyclerView.ViewHolder>) {
        uploadAttachRecyclerView?.layoutManager = LinearLayoutManager(this)
        uploadAttachRecyclerView?.adapter = adapter
    }

    override fun recyclerView(): RecyclerView? {
        return uploadAttachRecyclerView
    }

    /**
     * Results other than RESULT_OK are ignored for both request codes.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        if (resultCode != Activity.RESULT_OK) {
            return
        }
        when (requestCode) {
            REQ_SHARE_TO -> {
                // Falls back to scope 1 when the picker returns no value.
                shareToScope = intent!!.getIntExtra("share_to_k", 1)
                updateShareToText(shareToScope)
            }
            // Request code 13 carries a locally picked file. It is refused when the account may
            // not send files; otherwise its URI is queued on the upload presenter.
            13 -> {
                if (!AccountManager.getInstance().isSupportFileSend) {
                    Log.w("LaunchReviewActivity", "forbidden send file")
                    iBaseActivity.showToast(R.string.forbidden_send_file)
                    return
                }
                if (intent != null) {
                    val uri = intent.data
                    Log.i("LaunchReviewActivity", "send file from local: $intent")
                    uploadPresenter.addOneUploadFileTask(uri)
                }
            }
        }
    }

    /**
     * Asks before discarding a subject that has any text above ' ' in it.
     */
    override fun onBackPressed() {
        if(subjectEmpty) super.onBackPressed() else showAbandonDialog()
    }

    /**
     * The no-title feature is requested before setContentView, as Android requires, and init runs
     * after it because it looks up views in the layout.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lauch_review)
        init()
    }

    /**
     * Refreshes the colours each time the screen returns to the foreground, using the group
     * resolved in onCreate.
     */
    override fun onResume() {
        super.onResume()
        updateTitleBarColors()
    }

    /**
     * Applies title colours again whenever a REFRESH_TITLE_THEME broadcast arrives while the
     * activity is started.
     */
    private val receiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            updateTitleBarColors()
        }
    }

    /**
     * Registered here and unregistered in onStop, so the receiver is registered exactly once while
     * the activity is visible.
     */
    override fun onStart() {
        super.onStart()
        val intentFilter = IntentFilter()
        intentFilter.addAction(ActionRes.REFRESH_TITLE_THEME)
        registerReceiver(receiver, intentFilter)
    }

    /**
     * Unregisters before the base onStop, matching the registration made in onStart.
     */
    override fun onStop() {
        unregisterReceiver(receiver)
        super.onStop()
    }

    companion object {
        /**
         * Request code for the share-to picker; it must differ from 13, which onActivityResult
         * uses for picked files.
         */
        private const val REQ_SHARE_TO = 32
        private const val OP_REVIEW = "review"
        private const val REVIEW_ID = "review_id"
    }
}
