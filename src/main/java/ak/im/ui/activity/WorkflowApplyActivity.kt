/*
 * Builds and runs a workflow application form. In init, a presenter is created; it decides which
 * fields to show and calls back into this activity, which inflates one row per field into the
 * vertical layout mLayout and tags each row with its BaseField so it can be found again by field
 * id. Rows get their values from other activities, an event bus event, an IPC key-value callback
 * or a wheel date picker shown in place, and the results go into the row held in pickedGroup or to
 * the presenter. Validation messages appear in each row's tv_hint view and are hidden again by
 * almost any tap or touch. The presenter reads values back through the query and selectViewValue
 * methods and submits through the buttons added by addSubmitView; the registrations made in init
 * are removed in onDestroy.
 */
package ak.im.ui.activity

import ak.comm.IPCTaskManager
import ak.im.module.AttachField
import ak.im.module.BaseField
import ak.im.module.BaseWorkflow
import ak.im.module.DatePickItem
import ak.im.module.DateTimeField
import ak.im.module.DayPickItem
import ak.im.module.DepartmentField
import ak.im.module.HourPick
import ak.im.module.InputField
import ak.im.module.SelectField
import ak.im.module.TextAreaField
import ak.im.module.TransmissionBean
import ak.im.module.User
import ak.im.module.UserField
import ak.im.sdk.manager.AccountManager
import ak.im.sdk.manager.EnterpriseManager
import ak.im.sdk.manager.PrivacyInfoManager
import ak.im.sdk.manager.UserManager
import ak.im.sdk.manager.WorkflowManager
import im.utils.AkeyChatUtils
import im.utils.DateUtils
import im.utils.EventBusUtils
import im.utils.Log
import app.event.ChooseDepartmentEvent
import app.ids.ColorRes
import app.ids.DimenRes
import res.IntentKeys
import app.ids.LayoutRes
import res.StringRes
import app.ids.ViewIds
import app.presenter.AttachUploadPresenter
import impl.WorkflowPresenterImpl
import app.view.ITransmissionAdapter
import app.view.WorkflowFormView
import adapter.UserFiledAdapter
import com.contrarywind.view.WheelView
import im.utils.DensityUtils as DipUtils
import common.IPCBindCallback
import io.reactivex.schedulers.Schedulers
import app.util.ViewUtils
import com.contrarywind.adapter.WheelAdapter
import io.reactivex.android.schedulers.AndroidSchedulers
import app.contract.IAttachUploadPresenter
import presenter.WorkflowApplyPresenter

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.SpannableString
import android.text.Spanned
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import java.util.Calendar

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class WorkflowApplyActivity : SwipeBackActivity(), WorkflowFormView {
    private var titleView: TextView? = null
    private lateinit var mLayout: LinearLayout
    private lateinit var mScrollView: NestedScrollView
    private lateinit var mPresenter: WorkflowApplyPresenter
    /**
     * Position and time of the last ACTION_DOWN on the scroll view; the ACTION_UP branch compares
     * against them to tell a quick tap from a scroll.
     */
    private var touchDownX: Float = 0f
    private var touchDownY: Float = 0f
    var startTime: Long = 0
    /**
     * Row of the select or department field clicked last. The department result handlers write
     * into its tv_2 child, so a row click must set it before a result arrives.
     */
    private var pickedGroup: ViewGroup? = null

    /**
     * Holds the id of the select or department field clicked last; it is written on each such
     * click.
     */
    private var selectedFieldId: String = ""

    /**
     * Receives key-value pairs through IPCTaskManager while registered, from init until onDestroy.
     * Only the signature-area key is acted on, and its value goes unchanged to the presenter;
     * every other key is ignored.
     */
    private val kvHandler = object : IPCBindCallback{
        override fun handleKV(k: String, v: String) {
            if(k == VALUE_SUBMIT_SIGNATURE_AREA){
                mPresenter.handlePickedAreaData(v)
            }
        }
    }

    /**
     * Appends the submit row after the field rows. For non-parallel workflows a single button is
     * shown with a 23dp end margin. For doc-approval-and-signature workflows the first button is
     * relabelled as the parallel action, and the second button, tv2, submits in sequence.
     */
    override fun addSubmitView() {
        val view = LayoutInflater.from(context).inflate(LayoutRes.workflow_submit_item, mLayout, false)
        val parallel : Boolean = mPresenter.currentWorkflow.isDocApprovalAndSignature()
        val hintTv = view.findViewById<TextView>(ViewIds.tv)
        hintTv.setOnClickListener {
            // 61Suo workflows always submit with the sequence state from the first button,
            // whatever the parallel flag says.
            if (mPresenter.currentWorkflow.is61Suo()) {
                mPresenter.submitWorkflow(STATE_SEQUENCE)
            } else {
                mPresenter.submitWorkflow(if (parallel) STATE_PARALLEL else STATE_SERIAL)
            }
        }
        if (!parallel) {
            (hintTv.layoutParams as LinearLayout.LayoutParams).marginEnd = DipUtils.dipToPx(this@WorkflowApplyActivity, 23f)
        } else {
            hintTv.setText(StringRes.approval_parallel)
        }
        // tv2 is shown only for parallel workflows; otherwise it is set to gone so the single
        // button stands alone.
        val tvSequence = view.findViewById<TextView>(ViewIds.tv2)
        if (parallel) {
            tvSequence.setOnClickListener {
                mPresenter.submitWorkflow(STATE_SEQUENCE)
            }
        } else {
            ViewUtils.gone(tvSequence)
        }
        mLayout.addView(view)
    }

    override fun addViewByType(baseWorkflow: BaseWorkflow, baseField: BaseField) {
        generateViewByBaseField(baseWorkflow, baseField)
    }

    /**
     * Wraps a field-specific layout in the shared base row and adds it to mLayout. The row's tag
     * is the BaseField, which queryViewByBaseField and hideAllHints depend on, and tapping the row
     * background hides every hint.
     */
    private fun addFieldView(baseField: BaseField, layout: Int): ViewGroup {
        val group = LayoutInflater.from(context).inflate(LayoutRes.workflow_base_item, mLayout, false) as ViewGroup
        val child = LayoutInflater.from(group.context).inflate(layout, group, false)
        // Inserting at index 0 places the field content before any views the base row layout
        // already holds.
        group.addView(child, 0)
        group.tag = baseField
        group.setOnClickListener {
            hideAllHints()
        }
        mLayout.addView(group)
        return group
    }

    /**
     * Chooses the row layout and its behaviour from the field's type string. A type not listed
     * here adds no row, so the presenter's later lookups for that field return null.
     */
    override fun generateViewByBaseField(baseWorkflow: BaseWorkflow, baseField: BaseField) {
        when (baseField.type) {
            "input" -> {
                val group = addFieldView(baseField, LayoutRes.input_view_item)
                val tvName = group.findViewById<TextView>(ViewIds.tv_1)
                setFieldLabel(baseField,tvName)
                val inputView = group.findViewById<EditText>(ViewIds.tv_2)
                inputView.addTextChangedListener(InputLengthWatcher(baseField, group,this))
                configureEditText(baseField, inputView)
            }
            "select" -> {
                val view = addFieldView(baseField, LayoutRes.select_view_item)
                view.setOnClickListener {
                    hideAllHints()
                    // The field id and row are stored before the chooser opens so the result can
                    // later be written into this row's tv_2; the !! throws if the workflow or
                    // field has no id.
                    selectedFieldId = baseField.id!!
                    pickedGroup = it as ViewGroup
                    AkeyChatUtils.startWorkflowSelectActivity(baseWorkflow.id!!, baseField.id!!, this)
                }
                view.tag = baseField
                val tvName = view.findViewById<TextView>(ViewIds.tv_1)
                setFieldLabel(baseField, tvName)
            }
            "user" -> {
                val group = addFieldView(baseField, LayoutRes.user_view_item)
                val userField = baseField as UserField
                val tvName = group.findViewById<TextView>(ViewIds.tv_1)
                setFieldLabel(baseField, tvName)
                val userRv = group.findViewById<RecyclerView>(ViewIds.rv)
                userRv.setOnTouchListener { view, motionEvent ->
                    hideAllHints()
                    false
                }
                // Capacity passed to the adapter: multiple with maxCount 5 gives 5; multiple with
                // maxCount 0 or less gives Int.MAX_VALUE; single selection gives 1.
                val adp = UserFiledAdapter(this, ArrayList(), if (userField.isMultiple()) if (userField.maxCount > 0) userField.maxCount else Int.MAX_VALUE else 1, true)
                adp.setDeleteClick { v ->
                    hideAllHints()
                    val user = v.tag as User
                    adp.deleteItemByPosition(user)
                    // Removing someone from the approvers field also drops that user's signature
                    // area in the presenter, by user name.
                    if (baseField.id == FIELD_ID_APPROVERS) {
                        mPresenter.removeSignatureAreaForUser(user.name)
                    }
                    // In 61Suo workflows, deleting one user clears the whole list.
                    if (baseWorkflow.is61Suo()) {
                        adp.deleteAllUser()
                    }
                }
                adp.setAddClick {
                    hideAllHints()
                    // The presenter is told which adapter and field are being edited before the
                    // chooser opens, so REQ_SELECT_USER results in onActivityResult can be routed
                    // back to this row.
                    mPresenter.prepareForSelectUsers(adp, baseField)
                    // 61Suo workflows use a separate chooser for approver fields; it starts from
                    // an empty list and gets the user's 61Suo level and account name, while other
                    // fields pass the names already chosen and whether the field is single-choice.
                    if (baseWorkflow.is61Suo() && (baseField.id == FIELD_ID_APPROVER || baseField.id == FIELD_ID_APPROVERS)) {
                        AkeyChatUtils.start61SuoSelectUserActivity(iBaseActivity, ArrayList(), userField.maxCount, true, PrivacyInfoManager.getInstance().level61Suo, AccountManager.getInstance().username)
                    } else {
                        AkeyChatUtils.startSelectUserActivity(iBaseActivity, adp.currentUserNameList, !userField.isMultiple(), userField.maxCount, userField.name)
                    }
                }
                adp.setCheckInfo {
                    hideAllHints()
                    if (it.tag is User) {
                        AkeyChatUtils.startUserInfoActivity(this, (it.tag as User).jid)
                    }
                }
                userRv.adapter = adp
                // Selected users are laid out five to a row.
                userRv.layoutManager = GridLayoutManager(this@WorkflowApplyActivity, 5)
            }
            "department" -> {
                val group = addFieldView(baseField, LayoutRes.select_view_item)
                group.setOnClickListener {
                    hideAllHints()
                    selectedFieldId = baseField.id!!
                    pickedGroup = it as ViewGroup
                    AkeyChatUtils.startChooseDepartmentActivity(iBaseActivity)
                }
                group.tag = baseField
                setFieldLabel(baseField, group.findViewById(ViewIds.tv_1))
                val tvDepartment = group.findViewById<TextView>(ViewIds.tv_2)
                val me = UserManager.getInstance().userMe
                // The department text starts out as the current user's organisation, if it can be
                // found, and the organisation object is kept in the tag; a later
                // ChooseDepartmentEvent replaces both.
                val org = EnterpriseManager.getInstance().getOrganizationById(me?.getmDepartment()?.toString())
                if (null != org) {
                    tvDepartment.text = org.mDepartment
                    tvDepartment.tag = org
                }
            }
            "datetime" -> {
                when (baseField.id) {
                    FIELD_ID_START_TIME -> {
                        // The start-time row also holds the end-time inputs. The end label comes
                        // from the workflow's endtime field, and the !! throws if the workflow has
                        // a starttime field but no endtime field.
                        val group = addFieldView(baseField, LayoutRes.start_end_date_view_item)
                        val startTimeView = group.findViewById<RelativeLayout>(ViewIds.rl_start)
                        val tvStart = startTimeView.findViewById<TextView>(ViewIds.tv_1)
                        setFieldLabel(baseField,tvStart)
                        startTimeView.tag = baseField
                        startTimeView.findViewById<TextView>(ViewIds.tv_2).setOnClickListener {
                            startPickDateTime(it as TextView)
                        }

                        val endTimeView = group.findViewById<RelativeLayout>(ViewIds.rl_end)
                        endTimeView.tag = baseField
                        val tvEnd = endTimeView.findViewById<TextView>(ViewIds.tv_3)
                        setFieldLabel(WorkflowManager.getInstance().getBaseFieldByWorkflowIdAndFieldId(baseWorkflow.id!!, FIELD_ID_END_TIME)!!, tvEnd)
                        endTimeView.findViewById<TextView>(ViewIds.tv_4).setOnClickListener {
                            startPickDateTime(it as TextView)
                        }
                    }
                    // No row of its own; endtime lives in the starttime row, and the lookup
                    // methods map endtime to that row.
                    FIELD_ID_END_TIME -> {
                        //do nothing
                    }
                    else -> {
                        val group = addFieldView(baseField, LayoutRes.select_view_item)
                        val tvName = group.findViewById<TextView>(ViewIds.tv_1)
                        setFieldLabel(baseField, tvName)
                        val tvContent = group.findViewById<TextView>(ViewIds.tv_2)
                        tvContent.setOnClickListener {
                            startPickDateTime(it as TextView)
                        }
                    }
                }
            }
            "textarea" -> {

                val group = this.addFieldView(baseField, LayoutRes.textarea_view_item)
                val tvName = group.findViewById<TextView>(ViewIds.tv_1)
                setFieldLabel(baseField, tvName)
                val textArea = group.findViewById<EditText>(ViewIds.tv_2)
                configureEditText(baseField, textArea)
            }
            "attachment"->{
                val group = addFieldView(baseField, LayoutRes.attach_view_item)
                // The constructor gets 3 for doc-approval-and-signature workflows and 2 otherwise;
                // the upload count and size limits are then set from the AttachField itself.
                val maxCount = if(baseWorkflow.isDocApprovalAndSignature()){
                    3
                }else{
                    2
                }

                val tvAttach = group.findViewById<TextView>(ViewIds.tv_1)
                setFieldLabel(baseField, tvAttach)
                val rv = group.findViewById<RecyclerView>(ViewIds.rv)
                val uploadPresenter = AttachUploadPresenter(AttachListHolder(rv), iBaseActivity, null, maxCount)
                uploadPresenter.iAdapter.addAddFileClickListener {
                    hideAllHints()
                    // Marks this presenter as current so a file picked under REQ_PICK_FILE is
                    // added to this row and not to another attachment row.
                    mPresenter.updateCurrentUploadPresenter(uploadPresenter)
                    uploadPresenter.startPickFile(MIME_TYPE_PDF)
                }
                uploadPresenter.iAdapter.addFileClickListener { v ->
                    if(mPresenter.currentWorkflow.isDocApprovalAndSignature() ) {
                        mPresenter.startPreviewPDFWithKingGrid(v.tag as TransmissionBean)
                    }else{
                        AkeyChatUtils.openFile(this,(v.tag as TransmissionBean).localPath)
                    }
                }
                // The cast throws if an "attachment" type field is not an AttachField.
                uploadPresenter.setMaxUploadCount((baseField as AttachField).maxCount)
                uploadPresenter.setMaxUploadFileSize(baseField.maxSize)
                val manager = LinearLayoutManager(this)
                manager.setSmoothScrollbarEnabled(true)
                manager.setAutoMeasureEnabled(true)
                rv.setHasFixedSize(true)
                // Nested scrolling is turned off so the outer NestedScrollView does the scrolling
                // while the list keeps its full measured height.
                rv.setNestedScrollingEnabled(false)
                rv.setLayoutManager(manager)
                rv.setOnTouchListener{ view, motionEvent->
                    hideAllHints()
                    false
                }
            }

        }
    }

    /**
     * Linear search of mLayout's children by the id of the BaseField tag. The endtime field
     * resolves to the starttime row because both share one row, and null is returned when no row
     * matches.
     */
    override fun queryViewByBaseField(baseField: BaseField): ViewGroup? {
        val count = mLayout.childCount
        for (i in 0 until count) {
            val child = mLayout.getChildAt(i)
            if (child.tag is BaseField) {
                val childBaseField = child.tag as BaseField
                if (childBaseField.id == baseField.id) {
                    return child as ViewGroup
                } else if (FIELD_ID_END_TIME == baseField.id && childBaseField.id == FIELD_ID_START_TIME) {
                    return child as ViewGroup
                }
            }
        }
        return null
    }

    override fun hideHint(group: ViewGroup?) {
        ViewUtils.gone(group?.findViewById<TextView>(ViewIds.tv_hint))
    }

    override fun hintError(baseField: BaseField) {
        val group = queryViewByBaseField(baseField)
        // The message wording follows the field class: pick-type fields ask the user to choose,
        // user and attachment fields ask the user to add, and all others say the value must not be
        // empty. No hint is shown if the field has no row.
        val value = when (baseField) {
            is SelectField, is DepartmentField, is DateTimeField ->
                getString(StringRes.please_choose_xx, baseField.name)
            is UserField,is AttachField ->
                getString(StringRes.please_add_xx, baseField.name)
            else ->
                getString(StringRes.xx_should_not_be_empty, baseField.name)
        }
        if (group != null) {
            showHint(group, value)
        }
    }

    override fun hintInputTooShort(group: ViewGroup?, name: String, min: Int) {
        val value = getString(StringRes.x_must_bigger_than_x2, name, min)
        showHint(group, value)
    }

    override fun hintStartTimeBiggerThanEndTime(group: ViewGroup?,startTimeField:BaseField, endTimeField: BaseField) {
        val value = getString(StringRes.x_must_bigger_than_x,endTimeField.name, startTimeField.name)
        showHint(group,value)
    }


    /**
     * Reads tv_2 of the field's row; returns null when the row or view is missing, and an empty
     * string when nothing has been entered.
     */
    override fun selectViewValue(baseField: BaseField): String? {
        val group = queryViewByBaseField(baseField)
        return group?.findViewById<TextView>(ViewIds.tv_2)?.text?.toString()
    }

    /**
     * Returns the names held by the row's UserFiledAdapter, or null when the row, its RecyclerView
     * or that adapter type is missing.
     */
    override fun querySelectedUser(baseField: BaseField): ArrayList<String?>? {
        val group = queryViewByBaseField(baseField)
        var result: ArrayList<String?>? = null
        if (group != null) {
            val rv = group.findViewById<RecyclerView>(ViewIds.rv)
            if (rv != null && rv.adapter is UserFiledAdapter) {
                val adp = rv.adapter as UserFiledAdapter
                result = adp.currentUserNameList
            }
        }
        return result
    }

    /**
     * The upload presenter is reached through the attachment RecyclerView's adapter; null if vg is
     * null or the adapter is not an ITransmissionAdapter.
     */
    override fun queryUploadPresenter(vg: ViewGroup?): IAttachUploadPresenter?{
        val rv = vg?.findViewById<RecyclerView>(ViewIds.rv)
        var uploadPresenter: IAttachUploadPresenter? = null
        if(rv != null && rv.adapter is ITransmissionAdapter){
            val adapter = rv.adapter as ITransmissionAdapter
            uploadPresenter = adapter.returnUploadPresenter()
        }
        return uploadPresenter
    }

    /**
     * Calls the superclass finish directly, so the presenter can close the screen without going
     * through handleBackRequest's unsaved-input check.
     */
    override fun reallyWantToFinish() {
        super.finish()
    }

    override fun toDetailsActivity(workFlowID: String) {
        val intent = Intent()
        intent.setClass(this@WorkflowApplyActivity, ApprovalDetailsActivity::class.java)
        intent.putExtra("workflowidBundleKey", workFlowID)
        intent.putExtra("EXTRA_APPROVAL_TYPE", "created")
        startActivity(intent)
    }

    /**
     * Shows a three-wheel picker (month, day, half hour) in a full-window dialog. On confirm, the
     * text and epoch-millisecond tag of tv are filled. Tapping the empty area, cancel or back
     * closes it without changes.
     */
    override fun startPickDateTime(tv: TextView) {
        hideAllHints()

        iBaseActivity.closeInput()
        val pickView = layoutInflater.inflate(LayoutRes.date_pick_view, null)
        pickView.setOnClickListener { iBaseActivity.dismissFullWindowDialog() }
        iBaseActivity.showFullWindowDialog(pickView)
        val view = pickView as ViewGroup
        val currentTime = DateUtils.getYearMonthDayHour(System.currentTimeMillis())
        val monthItems = ArrayList<DatePickItem>()
        // The month wheel covers the previous, current and next year, 3 × 12 = 36 items, with
        // months numbered 0 to 11.
        val yearStart = currentTime[0] - 1
        val yearEnd = currentTime[0] + 1
        for (i in yearStart..yearEnd) {
            for (j in 0 until 12) {
                val item = DatePickItem()
                item.year = i
                item.month = j
                item.context = this
                monthItems.add(item)
            }
        }
        val monthAdapter = DatePickAdapter(monthItems)
        val days = ArrayList<DayPickItem>()
        // currentTime[4] is used as the day count of the current month; if it is 30, the day wheel
        // gets days 1 to 30.
        for (i in 1..currentTime[4]) {
            val dayPickItem = DayPickItem()
            dayPickItem.currentYear = currentTime[0]
            dayPickItem.currentMonth = currentTime[1]
            dayPickItem.day = i
            dayPickItem.context = this
            days.add(dayPickItem)
        }
        val dayAdapter = DayPickAdapter(days)

        val hours = ArrayList<HourPick>()
        for (i in 0..23) {
            for (j in 0..1) {
                val hp = HourPick()
                hp.hour = i
                hp.minute = j * 30
                hours.add(hp)
            }
        }
        val hourAdapter = HourHolder(hours)
        val wheel = view.findViewById<WheelView>(ViewIds.w1)
        wheel.adapter = monthAdapter
        wheel.setTextColorCenter(Color.parseColor("#ff3c98ff"))
        wheel.setTextSize(15f)
        // Items 12 to 23 are the current year, so with currentTime[1] = 4 the wheel starts on
        // index 16, which is the current year with month 4.
        wheel.currentItem = 12 + currentTime[1]
        wheel.setLineSpacingMultiplier(2.4f)
        wheel.setItemsVisible(5)
        wheel.setOnItemSelectedListener { index -> refreshDayWheel(wheel, monthItems, days, view, dayAdapter, this, index) }
        val dayWheel = view.findViewById<WheelView>(ViewIds.w2)
        dayWheel.setTextColorCenter(Color.parseColor("#ff3c98ff"))
        dayWheel.setTextSize(15f)
        dayWheel.adapter = dayAdapter
        // The day wheel is zero-based, so day 15 is index 14.
        dayWheel.currentItem = currentTime[2] - 1
        dayWheel.setItemsVisible(5)
        dayWheel.setLineSpacingMultiplier(2.4f)
        val hourWheel = view.findViewById<WheelView>(ViewIds.w3)
        hourWheel.setTextColorCenter(Color.parseColor("#ff3c98ff"))
        hourWheel.setTextSize(15f)
        hourWheel.setItemsVisible(5)
        hourWheel.setLineSpacingMultiplier(2.4f)
        hourWheel.adapter = hourAdapter
        // Two entries per hour (:00 and :30) give 48 items; hour 14 maps to index 28, which is
        // 14:00, so the initial selection is always on the hour.
        hourWheel.currentItem = currentTime[3] * 2
        pickView.findViewById<View>(ViewIds.empty_area).setOnClickListener { iBaseActivity.dismissFullWindowDialog() }
        pickView.findViewById<View>(ViewIds.tv_cancel).setOnClickListener { iBaseActivity.dismissFullWindowDialog() }
        pickView.findViewById<View>(ViewIds.tv_ensure).setOnClickListener {

            // Reads all three wheels only at confirm time; until then, turning them changes
            // nothing in the form.
            onPickerEnsureClick(this, monthItems, wheel, days, dayWheel, hours, hourWheel, tv)

        }
        val params = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        params.gravity = Gravity.BOTTOM
        // The picker takes focus so its key listener below receives BACK and can close the dialog
        // before the activity's onBackPressed runs.
        view.isFocusable = true
        view.isFocusableInTouchMode = true
        view.requestFocus()
        view.layoutParams = params
        view.setOnKeyListener { _, i, keyEvent ->
            if (i == KeyEvent.KEYCODE_BACK && keyEvent.action == KeyEvent.ACTION_DOWN) {
                iBaseActivity.dismissFullWindowDialog()
                true
            } else {
                false
            }
        }
    }

    override fun inflateTitle(title: String) {
        titleView?.text = title
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled or failed results are ignored for every request code.
        if (resultCode != Activity.RESULT_OK) {
            return
        }
        when (requestCode) {
            REQ_CHOOSE_DEPARTMENT -> {
                // Department chooser result: the selected value goes into the row saved in
                // pickedGroup and its selected state is cleared. It requires both a data Intent
                // and a picked row.
                val extra = data!!.getStringExtra(IntentKeys.SELECTED_VALUE)
                val tvContent = pickedGroup?.findViewById<TextView>(ViewIds.tv_2) as TextView
                tvContent.text = extra
                tvContent.isSelected = false
            }
            REQ_PICK_FILE ->{
                if(data != null){
                    val uri = data.data
                    Log.i(TAG,"upload file from local: ${data}")
                    if (uri != null) {
                        // The Uri-to-path conversion runs on the io scheduler; the check and the
                        // upload task run on the main thread.
                        mPresenter.transferUriToPath(uri)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe {path->
                                if(mPresenter.currentWorkflow.isDocApprovalAndSignature()){
                                    val isPDF = mPresenter.checkIsPDFFile(path)
                                    if(!isPDF){
                                        iBaseActivity.showToast(StringRes.must_be_pdf)
                                        return@subscribe
                                    }
                                }
                                // Goes to the upload presenter registered by the attachment row's
                                // add-file click; nothing is added if none was registered.
                                mPresenter.currentUploadPresenter()?.addOneUploadFileTask(uri)
                            }
                    }
                }
            }
            REQ_SELECT_USER -> {
                // The list may be null when the Intent lacks the extra; the presenter receives it
                // as is.
                val users: ArrayList<String>? = data?.getStringArrayListExtra(EXTRA_AIM_USER_LIST)
                mPresenter.handleSelectedUsers(users)
            }
        }
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // Hints are hidden after the default handling, and its result is returned unchanged.
        val result = super.onTouchEvent(event)
        hideAllHints()
        return result
    }

    override fun onBackPressed() {
        handleBackRequest()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Window features must be requested before content is set, so this comes before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(LayoutRes.activity_workflow_apply)
        init()
    }

    override fun onDestroy() {
        // Undoes the event bus and IPC registrations made in init, so neither keeps calling into a
        // destroyed activity.
        EventBusUtils.unregister(this)
        IPCTaskManager.getInstance().removeKVHandler(kvHandler)
        super.onDestroy()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: ChooseDepartmentEvent){
        // Fills the row saved in pickedGroup with the chosen organisation's department name, and
        // keeps the organisation object in the tag for later reads.
        val tvContent = pickedGroup?.findViewById<TextView>(ViewIds.tv_2) as TextView
        tvContent.text = event.org.mDepartment
        tvContent.tag = event.org
    }

    private fun handleBackRequest(){
        // When the presenter reports entered content, leaving requires confirming a dialog that
        // warns the content will be cleared; otherwise the screen finishes at once.
        if(mPresenter.checkIsInputSmt()){
            iBaseActivity.showAlertDialog(getString(StringRes.clear_content_after_exit)){_->
                finish()
            }
        } else{
            finish()
        }
    }

    /**
     * Hides the tv_hint view of every row that is a ViewGroup, whether a hint was shown or not.
     */
    private fun hideAllHints() {
        val count = mLayout.childCount
        for (i in 0 until count) {
            val child = mLayout.getChildAt(i)
            if (child is ViewGroup) {
                ViewUtils.gone(child.findViewById(ViewIds.tv_hint))
            }
        }
    }

    private fun setFieldLabel(field: BaseField, view: TextView) {
        // Attachment labels add the allowed count to the field name through a format string.
        val name = if(field is AttachField){
            field.name  + getString(StringRes.attach_upload_xx,field.maxCount)
        } else{
            field.name
        }
        val label = if (field.isRequired) {
            // Required fields get a leading asterisk, and the span over characters 0 to 1 colours
            // only that asterisk; for a required field named Reason the label reads "*Reason:".
            val required = SpannableString("*$name:")
            // Up to API 23 the colour is read with the one-argument getColor; later versions pass
            // the theme.
            required.setSpan(if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                ForegroundColorSpan(view.context.resources.getColor(ColorRes.required_filed_color))
            } else {
                ForegroundColorSpan(view.context.resources.getColor(ColorRes.required_filed_color,theme))
            },
                0,
                1,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            required
        } else {
            "$name:"
        }
        view.text = label
        // Required labels get a different left margin. Only LinearLayout and RelativeLayout parent
        // params are changed; any other layout keeps its margin.
        if (field.isRequired) {
            val lp = view.layoutParams
            if (lp is LinearLayout.LayoutParams) {
                lp.leftMargin = view.resources.getDimensionPixelSize(DimenRes.workflow_left_txt_ml2)
            } else if (lp is RelativeLayout.LayoutParams) {
                lp.leftMargin = view.resources.getDimensionPixelSize(DimenRes.workflow_left_txt_ml2)
            }
        }
    }
    /**
     * Enforces InputField.maxLen by cutting the text after the fact and showing the overflow hint
     * in the row, instead of blocking the input with a filter.
     */
    class InputLengthWatcher(private val field: BaseField, private val group: ViewGroup,private val activity: WorkflowApplyActivity) : TextWatcher {
        override fun afterTextChanged(editable: Editable?) {
            if (editable == null) {
                return
            }
            val maxLen = (field as InputField).maxLen
            // A maxLen of 0 or less means no limit. With maxLen 10 and 14 characters pasted,
            // characters 10 to 13 are removed.
            if((editable.length > maxLen) and (maxLen>0)) {
                // The replace fires afterTextChanged again, but the length then equals maxLen, so
                // the branch does not run twice.
                editable.replace(maxLen, editable.length, "")
                val hint = group.findViewById<TextView>(ViewIds.tv_hint)
                hint.text = activity.getString(StringRes.text_over_flow)
                ViewUtils.visible(hint)
            }
        }
        override fun beforeTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {
        }
        override fun onTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {
        }
    }
    private fun configureEditText(field: BaseField?, text: EditText) {
        text.postDelayed({
            text.isFocusable = true
            text.isFocusableInTouchMode = true
            text.setOnTouchListener { view, motionEvent ->
                hideAllHints()
                false
            }
        }, 200)
        // Only TextAreaField gets a length filter; a negative maxLen, and any other field type,
        // get Int.MAX_VALUE. InputField length is handled by InputLengthWatcher.
        val maxLength = if (field is TextAreaField) field.maxLen.let { if (it < 0) Int.MAX_VALUE else it } else Int.MAX_VALUE
        val filter = InputFilter.LengthFilter(maxLength)
        text.filters = arrayOf(filter)
        text.hint = getString(StringRes.please_input)
        // The generic input prompt set above stays unless the field supplies its own non-null
        // hint.
        if (field is InputField) {
            val hint = field.hint
            if (hint != null) {
                text.hint = hint
            }
        } else if (field is TextAreaField) {
            val hint = field.hint
            if (hint != null) {
                text.hint = hint
            }
        }
    }

    /**
     * For the shared start/end row, endtime is read from tv_4 and every other field from tv_2;
     * null if vg or the view is missing.
     */
    override fun selectViewValue(vg: ViewGroup?, baseField: BaseField): String? {
        return if (FIELD_ID_END_TIME == baseField.id) {
            val view = vg?.findViewById<TextView>(ViewIds.tv_4)
            view?.text?.toString()
        } else {
            val view = vg?.findViewById<TextView>(ViewIds.tv_2)
            view?.text?.toString()
        }
    }

    private fun showHint(group: ViewGroup?, value: String) {
        if (group != null) {
            val textView = group.findViewById<TextView>(ViewIds.tv_hint)
            if(textView != null) {
                textView.text = value
                ViewUtils.visible(textView)
                // Posting waits for layout, so the hint's height is known before scrolling to
                // bring it into view.
                textView.post{
                    val lp = textView.layoutParams as LinearLayout.LayoutParams
                    // Scrolls so the hint's top edge is in view: the row bottom minus the hint
                    // height and its top margin. The cast requires a LinearLayout parent for the
                    // hint.
                    mScrollView.scrollTo(0, (group.bottom - textView.height - lp.topMargin))
                }
            }

        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun init() {
        EventBusUtils.register(this)
        titleView = findViewById<View>(ViewIds.tv_title_back) as TextView
        mLayout = findViewById<View>(ViewIds.ll) as LinearLayout
        findViewById<View>(ViewIds.ll_2)?.setOnClickListener {
            hideAllHints()
        }
        mScrollView = findViewById<View>(ViewIds.sv) as NestedScrollView
        // a short touch that barely moves counts as a tap and hides the hints
        mScrollView.setOnTouchListener { view, motionEvent ->
            when (motionEvent.action) {
                MotionEvent.ACTION_DOWN -> {
                    startTime = System.currentTimeMillis()
                    touchDownX = motionEvent.x
                    touchDownY = motionEvent.y
                }
                MotionEvent.ACTION_UP -> {
                    val duration = System.currentTimeMillis() - startTime
                    val offsetX = Math.abs(motionEvent.x - touchDownX)
                    val offsetY = Math.abs(motionEvent.y - touchDownY)
                    // Under 200 ms and under 30 px on each axis counts as a tap; longer or farther
                    // moves count as scrolls and leave hints shown.
                    if (duration < 200 && offsetX < 30 && offsetY < 30) {
                        hideAllHints()
                    }
                }
            }
            // Returning false lets the NestedScrollView still scroll normally.
            false
        }
        titleView?.setOnClickListener {
            handleBackRequest()
        }
        // The presenter must exist before initializeViewByType, which calls back into this view to
        // build the rows; a missing purpose extra becomes an empty string.
        mPresenter = WorkflowPresenterImpl(this)
        val stringExtra = intent.getStringExtra(EXTRA_PURPOSE)
        mPresenter.initializeViewByType(stringExtra?: "")
        // Registration is paired with removeKVHandler in onDestroy.
        IPCTaskManager.getInstance().configKVHandler(kvHandler)
    }

    private fun onPickerEnsureClick(activity: WorkflowApplyActivity, monthItems: ArrayList<DatePickItem>, monthWheel: WheelView, days: ArrayList<DayPickItem>, dayWheel: WheelView, hours: ArrayList<HourPick>, hourWheel: WheelView, tv: TextView) {
        activity.iBaseActivity.dismissFullWindowDialog()
        val dItem = monthItems[monthWheel.currentItem]
        val day = days[dayWheel.currentItem]
        val hour = hours[hourWheel.currentItem]
        val instance = Calendar.getInstance()
        // Calendar.set leaves the millisecond field at its current value.
        instance.set(dItem.year,dItem.month,day.day,hour.hour,hour.minute,0)
        tv.text = DateUtils.date2Str(instance.time, activity.getString(StringRes.pick_display_format))
        // Drops that leftover millisecond part so the tag holds whole seconds: 1700000000456
        // becomes 1700000000000.
        tv.tag = instance.time.time / 1000 * 1000
    }


    private fun refreshDayWheel(monthWheel: WheelView, monthItems: ArrayList<DatePickItem>, days: ArrayList<DayPickItem>, picView: ViewGroup, dayAdapter: DayPickAdapter, activity: WorkflowApplyActivity, i: Int) {
        val selectedMonth = monthWheel.adapter.getItem(i) as DatePickItem
        val instance = Calendar.getInstance()
        // maxDay is the actual maximum DATE of the calendar set from the selected item's year,
        // month + 1 and day fields, and it decides how long the day list becomes.
        instance.set(selectedMonth.year, selectedMonth.month+1, selectedMonth.day)
        var maxDay = instance.getActualMaximum(Calendar.DATE)

        Log.w(TAG, "current date:${selectedMonth.year}-${selectedMonth.month + 1},maxDay:$maxDay")
        // keep the day items in sync with the selected year and month
        val date = monthItems[monthWheel.currentItem]
        for (dayItem in days) {
            dayItem.currentYear = date.year
            dayItem.currentMonth = date.month
        }
        // Resizes the shared days list in place. With 31 items and maxDay 30, differ is 1 and the
        // last day is removed; with 28 items and maxDay 31, differ is -3 and days 29, 30 and 31
        // are added.
        if (days.size != maxDay) {
            val differ = days.size - maxDay
            if (differ > 0) {
                val currentItem = picView.findViewById<WheelView>(ViewIds.w2).currentItem
                for (ite in 0 until differ) {
                    days.removeAt(days.size - 1)
                }
                // The adapter is set again so the wheel reads the new list size, and the selection
                // is clamped: index 30 with 30 items becomes 29.
                picView.findViewById<WheelView>(ViewIds.w2).adapter = dayAdapter
                picView.findViewById<WheelView>(ViewIds.w2).currentItem = if (currentItem >= dayAdapter.itemsCount) dayAdapter.itemsCount-1 else currentItem
            } else{
                // The range from differ up to 0 runs once per missing day, and each new day number
                // is one more than the last item's.
                for(ite in differ until 0){
                    val dayItem = DayPickItem()
                    dayItem.day = days[days.size - 1].day + 1
                    dayItem.currentYear = date.year
                    dayItem.currentMonth = date.month
                    dayItem.context = activity
                    days.add(dayItem)
                }
                val dayWheel = picView.findViewById<WheelView>(ViewIds.w2)
                val currentItem = dayWheel.currentItem
                dayWheel.adapter = dayAdapter
                dayWheel.currentItem = if (currentItem >= dayAdapter.itemsCount) dayAdapter.itemsCount-1 else currentItem
            }

        }
    }

    /**
     * Wheel adapter over the month list; the lists passed to the three adapters are resized in
     * place, so the adapter must be set on the wheel again after any change.
     */
    class DatePickAdapter(private val list: ArrayList<DatePickItem>) : WheelAdapter<DatePickItem>{
        override fun getItem(index: Int): DatePickItem {
            return list[index]
        }

        override fun getItemsCount(): Int {
            return list.size
        }

        override fun indexOf(o: DatePickItem?): Int {
            return list.indexOf(o)
        }
    }

    class DayPickAdapter(private val list: ArrayList<DayPickItem>) : WheelAdapter<DayPickItem>{
        override fun getItem(index: Int): DayPickItem {
            return list[index]
        }

        override fun getItemsCount(): Int {
            return list.size
        }

        override fun indexOf(o: DayPickItem?): Int {
            return list.indexOf(o)
        }
    }


    /**
     * Wheel adapter over the 48 half-hour entries; indexOf relies on HourPick equality.
     */
    class HourHolder(private val list: ArrayList<HourPick>) : WheelAdapter<HourPick>{
        override fun getItem(index: Int): HourPick {
            return list[index]
        }

        override fun getItemsCount(): Int {
            return list.size
        }

        override fun indexOf(o: HourPick?): Int {
            return list.indexOf(o)
        }
    }

    companion object {
        private const val TAG = "WorkflowApplyActivity"
        /**
         * Request codes 15, 13 and 16, matched in onActivityResult; they must stay distinct from
         * one another.
         */
        private const val REQ_CHOOSE_DEPARTMENT = 0x000f
        private const val REQ_PICK_FILE = 0x000d
        private const val REQ_SELECT_USER = 16
        private const val MIME_TYPE_PDF = "application/pdf"
        private const val EXTRA_PURPOSE = "purpose"
        private const val EXTRA_AIM_USER_LIST = "aim_user_list"
        private const val VALUE_SUBMIT_SIGNATURE_AREA = "submit_signature_area"
        /**
         * Submit state strings passed to the presenter by the submit buttons.
         */
        private const val STATE_SEQUENCE = "sequence"
        private const val STATE_PARALLEL = "parallel"
        private const val STATE_SERIAL = "serial"
        /**
         * Field ids that get special handling: approver fields pick the 61Suo chooser, and
         * starttime and endtime share one row.
         */
        private const val FIELD_ID_APPROVER = "approver"
        private const val FIELD_ID_APPROVERS = "approvers"
        private const val FIELD_ID_START_TIME = "starttime"
        private const val FIELD_ID_END_TIME = "endtime"
    }
}
