/*
 * Lists the contents of a folder or zip archive that belongs to a chat message, unzipping it off
 * the main thread first when needed. init reads the intent extras, sets the title and breadcrumb,
 * then calls loadFolderWithPassword, which unzips and lists on an io thread and builds the
 * FolderPreviewAdapter on the main thread. Event bus subscribers close the screen, retry loading
 * with a password, or drive the unzip progress bar. Select mode, toggled from the right title
 * text, lets the user delete the chosen files or turn them into file messages queued for
 * forwarding. The adapter field is set only after a non-empty listing, and several handlers do
 * nothing while it is null.
 */
package ak.im.ui.activity

import ak.im.module.ChatMessage
import ak.im.module.FolderPreviewItem
import ak.im.sdk.manager.MessageManager
import ak.im.ui.view.FolderPreviewAdapter
import ak.im.ui.view.RecyclerViewItemDecoration
import im.utils.AkeyChatUtils
import im.utils.EventBusUtils
import im.utils.FileUtil
import im.utils.Log
import im.utils.MediaTypeUtils
import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.reactivex.Flowable
import app.event.EmptyEventOne
import app.event.MessagesDeletedEvent
import app.event.PasswordHolder
import app.event.TransferProgress
import io.reactivex.schedulers.Schedulers
import app.util.ViewUtils
import app.util.ViewUtils.gone
import app.util.ViewUtils.visible
import io.reactivex.android.schedulers.AndroidSchedulers
import app.ids.ColorRes
import app.ids.DimenRes
import app.ids.LayoutRes
import app.ids.StringRes
import app.ids.ViewIds
import java.io.File
import kotlin.jvm.internal.Ref
import kotlinx.android.synthetic.main.activity_folder_preview.*
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONException

/**
 * 1.preview file or folders under the specified path
 * 2.unzip archives when needed before listing them
 */
class FolderPreviewActivity : SlideBaseActivity() {

    /**
     * Message fetched from MessageManager's temp store by the intent key; it is the unzip source
     * and is matched against deleted-message events.
     */
    private var chatMessage: ChatMessage? = null
    /**
     * Path being listed; in the default case it becomes the message's unzip folder, and after a
     * nested zip unzips successfully it becomes that archive's unzip folder.
     */
    var folderPath: String? = null
    /**
     * Archive file to unzip when folderPath names a .zip; falls back to the message attachment's
     * srcUri when the extra is missing or empty.
     */
    var originFilePath: String? = null
    /**
     * Hides the select button and is passed on to every child preview screen.
     */
    var isOnlyRead = false
    /**
     * True when no folder_key extra was given; listing then goes by the message rather than by
     * folderPath.
     */
    var isDefaultPath = false

    private var titleBackText: TextView? = null
    private var rightText: TextView? = null
    private var selectModeText1: TextView? = null
    private var selectModeText2: TextView? = null
    private var mainHeadView: View? = null
    private var fileOpLayout: View? = null
    private var adapter: FolderPreviewAdapter? = null
    private var recyclerView: RecyclerView? = null

    /**
     * All setup runs inside the try, so an exception is only printed and the screen stays open,
     * possibly without content or event bus registration.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        try {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            super.onCreate(savedInstanceState)
            setContentView(LayoutRes.activity_folder_preview)
            init()
            EventBusUtils.register(this)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Unregisters before super so no event reaches a destroyed activity.
     */
    override fun onDestroy() {
        EventBusUtils.unregister(this)
        super.onDestroy()
    }

    /**
     * Closes the screen when the previewed message's unique id is among the deleted ids; stops at
     * the first match, and does nothing when no message was loaded.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: MessagesDeletedEvent) {
        if (null != chatMessage) {
            with(event.uniqueIds) {
                if (null == this) {
                    Log.w(TAG, "array is empty")
                    return
                }
                for (i in 0 until length()) {
                    try {
                        if (chatMessage!!.getUniqueId() == getString(i)) {
                            finish()
                            break
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }

                }
            }
        }
    }

    /**
     * Any EmptyEventOne closes this screen, whatever its state.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: EmptyEventOne) {
        finish()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: PasswordHolder) {
        // Once a listing with items exists, later passwords are ignored; otherwise the delivered
        // password reruns the whole unzip and list.
        if (adapter != null) return
        loadFolderWithPassword(event.pwd)
    }

    /**
     * unzip progress event
     *
     * @param event the unZip event information
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: TransferProgress) {
        // Progress events are matched to this screen only by their name equalling the title text,
        // so the title must stay the archive's displayed name.
        val titleText = titleBackText?.text
        if (event.name == titleText) {
            // The first matching event swaps the wait dialog for the inline progress bar.
            getIBaseActivity().dismissPGDialog()
            val precent = event.progress
            Log.i(TAG, "unZip precent is $precent")
            // A negative progress means the unzip failed and only hides the bar.
            if (precent >= 0) {
                if (zip_layout.visibility != View.VISIBLE) {
                    visible(zip_layout)
                }
                // Name and size are filled on the first event only, while the name field is still
                // empty.
                if (file_name.text == null || file_name.text.length == 0) {
                    file_name.setText(titleText)
                    file_size.setText(event.size)
                }
                progress.progress = precent
                // At 100 or more the bar is hidden; the listing itself arrives through
                // loadFolderWithPassword.
                if (precent >= 100) {
                    gone(zip_layout)
                    Log.i(TAG, "unZip finished")
                }
            } else {
                gone(zip_layout)
                Log.i(TAG, "unZip failed")
            }
        }
    }

    /**
     * Does nothing until an adapter exists, that is, before a load succeeds or when the folder is
     * empty.
     */
    private fun onSelectButtonClick(view: View) {
        adapter?.run {
            // while in select mode exit select mode, else enter it
            if (isSelectMode) {
                exitSelectMode()
            } else {
                enterSelectMode()
            }
        }
    }

    private fun onBackClick(view: View) {
        finish()
    }

    /**
     * Deletion happens only through the dialog's confirm click, which calls deleteSelected.
     */
    private fun onDeleteClick(view: View) {
        getIBaseActivity().showAlertDialog(
            getString(StringRes.reset_operation_hint),
            getString(StringRes.whether_or_not_delete_selected_file), View.OnClickListener { data -> deleteSelected(data) })
    }

    private fun deleteSelected(data: View) {
        // dismiss dialog
        getIBaseActivity().dismissAlertDialog()
        adapter?.run {
            // The selection is taken once on the main thread before the background work starts.
            val willRemove = selectedItems()
            //show wait dialog
            getIBaseActivity().showPGDialog(StringRes.please_wait)
            // Files are deleted on an io thread; results of FileUtil.deleteFile are not checked,
            // and the same list is handed on to onDeleteSucceeded.
            Flowable.just(willRemove).map { files: ArrayList<FolderPreviewItem> ->
                //delete selected files
                var file: FolderPreviewItem?
                for (previewItem in files) {
                    file = previewItem
                    FileUtil.deleteFile(file.filePath)
                }
                return@map files
            }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe({ removed -> onDeleteSucceeded(this, removed) }) { onDeleteError(it) }
        }
    }

    /**
     * On failure only the wait dialog goes away; the list and select mode are left as they were.
     */
    private fun onDeleteError(throwable: Throwable) {
        getIBaseActivity().dismissPGDialog()
    }

    /**
     * Runs on the main thread: removes the given items from the adapter, then leaves select mode.
     */
    private fun onDeleteSucceeded(adapter: FolderPreviewAdapter, willRemove: ArrayList<FolderPreviewItem>) {
        adapter.run {
            //remove selected and refresh UI
            removeSelectedItems(willRemove)
            // exit select mode
            exitSelectMode()
            // remove wait dialog
            getIBaseActivity().dismissPGDialog()
        }
    }

    /**
     * init calls this with the empty default; PasswordHolder calls it again with a user password.
     */
    @SuppressLint("CheckResult")
    private fun loadFolderWithPassword(password: String = "") {
        val message = this.chatMessage
        //show wait dialog
        getIBaseActivity().showPGDialog(StringRes.please_wait)
        // unzip result
        val unzipFlag = Ref.IntRef()
        unzipFlag.element = -1
        Flowable.just(message).map { input ->
            Log.i(TAG, "check folder path $folderPath, result ${FileUtil.checkPathValid(folderPath)}, is default $isDefaultPath, file path $originFilePath, result ${FileUtil.checkPathValid(originFilePath)}")
            // A folderPath ending in .zip is a nested archive opened from a parent listing, so
            // originFilePath is unzipped with the password and its result kept; 0 counts as
            // success below.
            if (folderPath!!.endsWith(ZIP)) {
                //if chosen zip file,unzip file and get unzip sub path to list folder item
                unzipFlag.element = AkeyChatUtils.unzipFolderArchive(message, originFilePath, password)
            } else if (!FileUtil.checkPathValid(folderPath) && isDefaultPath) {
                AkeyChatUtils.unzipFolderArchive(message)
            }
            //handle folder item
            return@map message
        }.map { input ->
            if (isDefaultPath) {
                return@map AkeyChatUtils.listFolderItem(input)
            } else {
                if (unzipFlag.element == 0) {
                    folderPath = AkeyChatUtils.getUnzipFolderPath(message, originFilePath)
                }
                return@map AkeyChatUtils.listFolderItem(folderPath, input)
            }
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe({ data ->
            // dismiss wait dialog
            getIBaseActivity().dismissPGDialog()
            // An empty result shows the empty view and leaves adapter null, so select mode stays
            // off and a later password can still reload.
            if (data.size == 0) {
                ViewUtils.visible(findViewById<View>(ViewIds.ll_empty))
                if (recyclerView != null) {
                    gone(recyclerView!!)
                }
            } else {
                ViewUtils.gone(findViewById<View>(ViewIds.ll_empty))
                recyclerView?.run {
                    layoutManager = LinearLayoutManager(this@FolderPreviewActivity)
                    // Requires a non-null message; a null one throws here on the main thread.
                    this@FolderPreviewActivity.adapter = FolderPreviewAdapter(this@FolderPreviewActivity, data, message!!)
                    adapter = this@FolderPreviewActivity.adapter
                    //refresh view click listener
                    this@FolderPreviewActivity.adapter?.setMClickListener { view -> onItemClick(message, view) }
                    //set divider
                    val decoration = RecyclerViewItemDecoration.Factory.newBuilder().run {
                        setColor(ColorRes.recycler_view_divider_color)
                        setHeight(1)
                        setMarginLeft(resources.getDimensionPixelSize(DimenRes.folder_preview_item_divider_ml))
                        setMarginRight(resources.getDimensionPixelSize(DimenRes.folder_preview_item_divider_mr))
                        return@run build()
                    }
                    addItemDecoration(RecyclerViewItemDecoration(this@FolderPreviewActivity, decoration))
                }
            }
        }) { this.onLoadError(it) }

    }

    /**
     * item click listener,open file or preview folder
     *
     * @param view chosen item view
     */
    private fun onItemClick(message: ChatMessage?, view: View) {
        //get tag and if not in select mode,open file dir
        val item = view.tag
        // Only views tagged with a FolderPreviewItem react; with no adapter nothing happens.
        if (item is FolderPreviewItem) {
            with(adapter) {
                //if mode is select mode ,then call refresh view
                if (null != this) {
                    // In select mode a click flips the item's selection and redraws it; delete and
                    // forward are enabled only while at least one item is selected.
                    if (isSelectMode) {
                        with(item) {
                            setSelect(!isSelect)
                            notifyItemChanged(this)
                        }
                        selectModeText1?.isEnabled = selectedCount > 0
                        selectModeText2?.isEnabled = selectedCount > 0
                    } else {
                        // The current breadcrumb is passed to the child, which appends its own
                        // title after " > ".
                        var filePath = ""
                        if (null != file_path_title.text && file_path_title.text.isNotEmpty()) {
                            filePath = file_path_title.text.toString()
                        }
                        with(item) {
                            //open file or folder
                            if (isFolder())
                                // A subfolder opens another preview on its path with no archive
                                // path, so it lists without unzipping.
                                AkeyChatUtils.startFolderPreviewActivity(getIBaseActivity(), message!!.getUniqueId(), item.getFilePath(), "", filePath, isOnlyRead)
                            else {
                                // A zip inside the listing opens a child whose folderPath ends in
                                // .zip, which makes the child unzip it; the message goes into the
                                // temp store so the child can fetch it by unique id.
                                if (item.getFilePath().endsWith(ZIP)) {
                                    MessageManager.addOneMsgIntoTmp(chatMessage)
                                    // Example: item "/x/a/b.zip" gives "<message unzip
                                    // root>/b.zip", and the item path becomes the child's
                                    // originFilePath.
                                    val unzipPath = AkeyChatUtils.getUnzipFolderPath(chatMessage) + File.separator + File(item.getFilePath()).name
                                    AkeyChatUtils.startFolderPreviewActivity(getIBaseActivity(), chatMessage?.uniqueId, unzipPath, item.getFilePath(), filePath, isOnlyRead)
                                } else
                                    AkeyChatUtils.openFileUnfied(this@FolderPreviewActivity, item.getFilePath(), chatMessage)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Chooses the reaction from the error text: "Wrong Password" opens the password screen with
     * the wrong flag, "need password" opens it plainly, and any other error only dismisses the
     * dialog.
     */
    private fun onLoadError(throwable: Throwable) {
        val errorMessage = throwable.message
        if (null != errorMessage && errorMessage.isNotEmpty()) {
            Log.i(TAG, "error message is $errorMessage")
            // The archive name shown on the password screen comes from the title, or is empty when
            // there is none.
            val fileName = if (null == titleBackText || null == titleBackText!!.text || titleBackText!!.text.isEmpty()) "" else titleBackText!!.text.toString()
            val intent = Intent(this@FolderPreviewActivity, InputFilePassWordActivity::class.java)
            intent.putExtra("isZip", true)
            if (errorMessage.contains("Wrong Password")) {
                intent.putExtra("wrong", true)
                intent.putExtra("fileName", fileName)
                startActivity(intent)
            } else if (errorMessage.contains("need password")) {
                intent.putExtra("fileName", fileName)
                startActivity(intent)
            }
        }
        // dismiss wait dialog
        getIBaseActivity().dismissPGDialog()
    }

    @SuppressLint("CheckResult")
    private fun init() {
        //gone unzip progress bar
        gone(zip_layout)
        titleBackText = findViewById(ViewIds.tv_title_back)
        rightText = findViewById(ViewIds.tv_right)
        selectModeText1 = findViewById(ViewIds.tv_1)
        selectModeText1?.setOnClickListener{ v -> onDeleteClick(v) }
        selectModeText2 = findViewById(ViewIds.tv_2)
        selectModeText2?.setOnClickListener{ v -> onTransmitClick(v)}
        fileOpLayout = findViewById(ViewIds.ll_file_op)
        // Defaults to false, so the select button shows unless the caller asks for read-only.
        isOnlyRead = intent.getBooleanExtra("only_read", false)
        rightText?.run {
            setText(getString(StringRes.file_select))
            // select text click listener
            setOnClickListener { v -> onSelectButtonClick(v) }
        }
        if (isOnlyRead) {
            ViewUtils.gone(rightText)
        } else {
            ViewUtils.visible(rightText)
        }
        mainHeadView = findViewById(ViewIds.main_head)
        titleBackText!!.setOnClickListener { v -> onBackClick(v) }//head view back text click listener
        recyclerView = findViewById(ViewIds.rv)
        // get zip message
        chatMessage = MessageManager.getTmpMsg(intent.getStringExtra("message.im.key"))
        // get folder path
        folderPath = intent.getStringExtra("folder_key")
        // original file path, falls back to the message attachment
        originFilePath = intent.getStringExtra("attachment.file.path.key")
        if (null == originFilePath || originFilePath!!.isEmpty()) {
            originFilePath = chatMessage?.attachment?.srcUri
        }
        // Null or empty folder_key both count as the default path.
        isDefaultPath = null == folderPath || folderPath?.isEmpty()!!
        if (isDefaultPath) {//if folderPath is null or empty string
            folderPath = AkeyChatUtils.getUnzipFolderPath(chatMessage)
            if (null != titleBackText) {
                // Strips the extension: "photos.zip" becomes "photos"; an index of 0, as in
                // ".zip", keeps the whole name.
                var name = FileUtil.getFileName(chatMessage!!.attachment?.srcUri) ?: ""
                val separatorIndex = name.lastIndexOf(DOT)
                if (separatorIndex > 0) {
                    name = name.substring(0, separatorIndex)
                }
                titleBackText!!.text = name
            }
        } else {
            if (null != titleBackText) {
                // Outside the default case the title is the last name in folderPath.
                titleBackText!!.text = FileUtil.getFileName(folderPath)
            }
        }
        val diskPath = intent.getStringExtra("folder_file_path")
        // The breadcrumb is the parent's breadcrumb plus " > " and this title, e.g. "photos >
        // docs"; at the top level it is the title alone.
        var filePath = if (null != diskPath && diskPath.isNotEmpty())
            intent.getStringExtra("folder_file_path") + " > " + titleBackText?.text
        else
            "" + titleBackText?.text
        // A breadcrumb starting with "vft" that has an underscore loses everything up to the first
        // underscore: "vft12_photos" becomes "photos".
        if (filePath.startsWith("vft") && filePath.contains('_')) {
            filePath = filePath.substring(filePath.indexOf('_') + 1)
        }
        Log.i(TAG, "press file path is $filePath")
        val pathTitle = file_path_title
        pathTitle.setText(filePath)
        // Puts the cursor at the end of the text.
        pathTitle.setSelection(filePath.length)
        //get file data list
        loadFolderWithPassword()
    }

    /**
     * Shows the delete and forward panel and turns the right text into cancel; exitSelectMode
     * reverses all three.
     */
    private fun enterSelectMode() {// call adapter to show select view
        adapter?.run { enterChooseMode() }
        // show file operation panel
        ViewUtils.visible(fileOpLayout)
        // change right text to cancel
        rightText?.setText(StringRes.cancel)
    }

    private fun exitSelectMode() {
        // change right text to file select
        rightText?.setText(StringRes.file_select)
        adapter?.run { exitChooseMode() }
        // gone file operation panel
        ViewUtils.gone(fileOpLayout)
    }

    /**
     * Builds one file message per selected item on an io thread, marking images by media type and
     * folders as directories.
     */
    private fun onTransmitClick(view: View) {
        adapter?.run {
            val tobeTransmitItem = selectedItems()
            //show wait dialog
            getIBaseActivity().showPGDialog(StringRes.please_wait)
            Flowable.just(tobeTransmitItem).map { data: ArrayList<FolderPreviewItem> ->
                val result = ArrayList<ChatMessage>()
                for (previewItem in data) {
                    val messageBuilder = MessageManager.generateDefaultFileMessageBuilder(previewItem.getFilePath(), MediaTypeUtils.isImage(previewItem.getFilePath()))
                    messageBuilder.setDirectory(previewItem.isFolder())
                    val message = MessageManager.generateOneFileMessage(messageBuilder)
                    // The built messages skip the existence check before being queued.
                    message.setNeedCheckWhetherMsgExist(false)
                    result.add(message)
                }
                return@map result
            }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe({ prepareToTransmit ->
                //start transmit
                MessageManager.getInstance().clearWaitingTransmitList()
                MessageManager.getInstance().setWaitingForTransmit(prepareToTransmit)
                AkeyChatUtils.toRecentChatListForTransmit(getIBaseActivity())
                // exit select mode
                exitSelectMode()
                // remove wait dialog
                getIBaseActivity().dismissPGDialog()
            }, { // remove wait dialog
                // On failure the stack trace is printed and select mode is kept.
                throwable -> throwable.printStackTrace();getIBaseActivity().dismissPGDialog()
            })

        }
    }

    /**
     * ZIP is compared as a case-sensitive suffix; DOT marks where the extension starts in the
     * title.
     */
    companion object {

        private const val TAG = "FolderPreviewActivity"
        private const val ZIP = ".zip"
        private const val DOT = "."
    }
}
