/*
 * Backs a list of chat messages shown as file-style rows, each with an icon, an expandable title,
 * a sender line, a status label, a size and a time chosen by the message's type. getView reuses
 * row views through a ViewHolder kept in the view's tag, resets the progress and read-only views,
 * then fills each field from the message and from user and group lookups. The message list and the
 * selection map belong to the caller and are used by reference, so changes on either side appear
 * after the next refresh. checkedStates holds one flag per position for the expandable title, and
 * notifyDataSetChanged adds flags for appended messages.
 */
package ak.im.ui.view

import ak.im.module.ChatMessage
import ak.im.module.IMMessage
import ak.im.sdk.manager.GlideImageManager
import ak.im.sdk.manager.GroupManager
import ak.im.sdk.manager.UserManager
import im.utils.DateUtils
import im.utils.ExpressionUtils
import im.utils.Log
import im.utils.StringUtils
import android.content.Context
import android.text.TextUtils
import android.util.SparseBooleanArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import listener.MessageClickListener
import com.ms.square.android.expandabletextview.ExpandableTextView
import common.ByteArrayReverser
import app.ids.ColorRes
import app.ids.DrawableRes
import app.ids.LayoutRes
import app.ids.StringRes
import app.ids.ViewIds
import app.util.ViewUtils

/**
 * The list and map arguments are stored as given, not copied, so removeMessageByUid and
 * setNeedShowSelect change the caller's objects.
 */
class AttachFileManageAdapter(
        private val context: Context,
        list: MutableList<ChatMessage>, mSelectedChatMsgs: HashMap<String, ChatMessage>) : BaseAdapter() {

    private val messages: MutableList<ChatMessage> = list
    /**
     * Keyed by ChatMessage.uniqueId; in select mode a row shows as selected when its message's
     * uniqueId is a key here.
     */
    private val selectedChatMsgs: HashMap<String, ChatMessage> = mSelectedChatMsgs
    /**
     * In single chats, for messages sent by the current user, switches the sender line from the
     * from-me text to the recipient's display name.
     */
    private var showSendTo = false
    private val inflater: LayoutInflater
    private var clickListener: MessageClickListener? = null
    private var longClickListener: View.OnLongClickListener? = null
    private var needShowSelect: Boolean = false
    /**
     * Handed to ExpandableTextView.setText with the row position; that library keeps it as each
     * row's collapsed state.
     */
    private val checkedStates =    SparseBooleanArray(messages.size)//标记是选中状态，默认全部为选中状态
    private   val TAG = "AttachFileManageAdapter"
    init {
        // One true entry per existing message, e.g. 3 messages give keys 0, 1 and 2, so size()
        // equals the message count, as notifyDataSetChanged expects.
        for (i in 0 until messages.size) {
            checkedStates.put(i, true)
        }
        inflater = LayoutInflater.from(context)
    }

    /**
     * Without an avatar URL it picks a default drawable: female only when the looked-up user's
     * gender is exactly "Female", male otherwise (including when no user is found), and the group
     * icon for "group" cards. Any other card type leaves the image unchanged.
     */
    private fun loadCardAvatar(cardInfo: IMMessage.CardInfo?, imageView: ImageView?) {
        //设置名片消息的头像
        if (imageView == null || cardInfo == null) {
            Log.w(TAG,"some var is null set card avatarUrl failed,card:$cardInfo")
            return
        }
        if (TextUtils.isEmpty(cardInfo.avatarUrl)){
            if("single" == cardInfo.cardType){
                val userInfo = UserManager.getInstance().getUserInfoByName(cardInfo.name,true,false)
                if (userInfo!=null && "Female" == userInfo.gender)
                    imageView.setImageResource(DrawableRes.ic_default_female)
                else

                    imageView.setImageResource(DrawableRes.ic_default_male)
            }else if("group" == cardInfo.cardType){

                imageView.setImageResource(DrawableRes.ic_default_group)
            }

        }else{
            // With a URL, loading goes to GlideImageManager, passing the card type and name along
            // with the URL.
            GlideImageManager.getInstance().displayAvatar(cardInfo.cardType, cardInfo.avatarUrl, imageView, cardInfo.name)
        }


    }

    override fun getCount(): Int {
        return messages.size
    }

    override fun getItem(position: Int): Any {
        return messages[position]
    }

    override fun getItemId(position: Int): Long {
        // The id is just the position, so ids shift when messages are removed or inserted.
        return position.toLong()
    }

    /**
     * Returns the live backing list, not a copy.
     */
    fun getList(): List<ChatMessage>? {
        return messages
    }

    /**
     * Caches the row's child views so a recycled row skips findViewById; it is stored in the row's
     * tag.
     */
    inner class ViewHolder {
        internal var select: ImageView? = null//是否选中
        internal var fileIcon: ImageView? = null
        internal var fileName: ExpandableTextView? = null
        internal var fileFrom: TextView? = null
        var fileDownloadState: TextView? = null
        internal var fileSize: TextView? = null
        internal var fileTime: TextView? = null
        internal var fileReadStatus: TextView? = null
        internal var downloadPLayout: View? = null
        var progressBar: ProgressBar? = null
        var progressShow: TextView? = null
        internal var fileView: View? = null
    }

    /**
     * Every field is set on each call because convertView may still show a different message's
     * row; any field a branch does not touch keeps whatever the recycled row had.
     */
    override fun getView(position: Int, convertView: View?, viewGroup: ViewGroup): View? {
        val viewHolder: ViewHolder
        val v: View
        val message = messages[position]
        if (convertView == null) {
            viewHolder = ViewHolder()
            v = inflater.inflate(LayoutRes.attach_file_manage_item, null)
            viewHolder.select = v.findViewById(ViewIds.select_img)
            viewHolder.fileIcon = v.findViewById(ViewIds.file_icon_img)
            viewHolder.fileName = v.findViewById(ViewIds.file_name)
            viewHolder.fileFrom = v.findViewById(ViewIds.file_from)
            viewHolder.fileDownloadState = v.findViewById(ViewIds.file_download_state)
            viewHolder.fileSize = v.findViewById(ViewIds.file_size)
            viewHolder.fileReadStatus = v.findViewById(ViewIds.only_read_status)
            viewHolder.fileTime = v.findViewById(ViewIds.file_time)
            viewHolder.progressBar = v.findViewById(ViewIds.download_progress)
            viewHolder.progressShow = v.findViewById(ViewIds.download_progress_txt)
            viewHolder.downloadPLayout = v.findViewById(ViewIds.download_progress_layout)
            viewHolder.fileView = v.findViewById(ViewIds.file_view)
            // The name's own tap (the library's expand toggle) would keep it from the row; its arrow still expands.
            viewHolder.fileName?.findViewById<View>(ViewIds.expandable_text)?.isClickable = false
            v.tag = viewHolder
        } else {
            v = convertView
            viewHolder = v.tag as ViewHolder
        }
        // Resets read-only and progress views left over from a recycled row; nothing later in this
        // method shows the progress views again.
        ViewUtils.gone(viewHolder.fileReadStatus)
        viewHolder.progressBar?.progress = (0)
        viewHolder.progressShow?.text = ("0")
        ViewUtils.gone(viewHolder.progressBar)
        ViewUtils.gone(viewHolder.progressShow)
        viewHolder.fileTime?.text = DateUtils.getDisplayTime(context, message.timestamp)
        // 来源
        val user = UserManager.getInstance().userMe
        val to = message.with
        val from = message.from
        // The part before the first "@", e.g. "alice@host" gives "alice"; it is compared with the
        // current user's name.
        val fromName = from.split("@".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[0]
        // In a single chat `with` names the peer; when the peer is the current user, the sender
        // line is hidden.
        if ("single" == message.chatType) {
            val name = to.split("@".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[0]
            if (name == user.name) {
                ViewUtils.gone(viewHolder.fileFrom)
            } else {
                ViewUtils.visible(viewHolder.fileFrom)
                // Outgoing message: recipient name when showSendTo is set, else the from-me text;
                // an unknown contact leaves the line empty.
                if (fromName == user.name) {
                    if (showSendTo) {
                        val userInfo = UserManager.getInstance().getUserIncontacters(name)
                        if (userInfo != null) {
                            viewHolder.fileFrom?.text = (String.format(context.getString(StringRes.file_send_user), userInfo.displayName))
                        } else {
                            viewHolder.fileFrom?.text = ("")
                        }
                    } else {
                        viewHolder.fileFrom?.text = (context.getString(StringRes.file_from_me))
                    }
                } else {
                    val userInfo = UserManager.getInstance().getUserIncontacters(fromName)
                    if (userInfo != null) {
                        viewHolder.fileFrom?.text = (String.format(context.getString(StringRes.file_from_user), userInfo.displayName))
                    } else {
                        viewHolder.fileFrom?.text = ("")
                    }
                }
            }

        } else if ("group" == message.chatType) {
            ViewUtils.visible(viewHolder.fileFrom)
            // The group is found by the part of `with` before "@"; without it the sender line is
            // cleared.
            val groupIn = GroupManager.getInstance().getGroupBySimpleName(to.split("@".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[0])
            if (groupIn != null) {
                if (fromName == user.name) {
                    viewHolder.fileFrom?.text = (context.getString(StringRes.file_from_me))
                } else {
                    // Display name fallback order: group member entry, then user info, then a
                    // single space in the format.
                    val memberBr = groupIn.getMemberByName(fromName)
                    if (memberBr != null) {
                        viewHolder.fileFrom?.text = (String.format(context.getString(StringRes.file_from_user), memberBr.displayName))
                    } else {
                        val userInfo = UserManager.getInstance().getUserInfoByName(fromName)
                        if (userInfo != null) {
                            viewHolder.fileFrom?.text = (String.format(context.getString(StringRes.file_from_user), userInfo.displayName))
                        } else {
                            viewHolder.fileFrom?.text = (String.format(context.getString(StringRes.file_from_user), " "))
                        }
                    }
                }
            } else {
                viewHolder.fileFrom?.text = ("")
            }
        } else {
            // Other chat types only log here and leave the sender line as it was.
            Log.w(TAG,"error.msgType is not single or group.")
        }
        val attachment = message.attachment
        val type = message.type
        val title: String
        // Checked first, so any non-text message with an attachment is drawn here, even one whose
        // type is card, articles or webpage.
        if ("text" != type && attachment != null) {
            title = when (type) {
                "image" -> context.getString(StringRes.img_msg_x, attachment.width, attachment.height)
                "audio" -> {
                    // The audio icon is set before refreshFileIcon below, which runs for every
                    // attachment type and may set the icon again.
                    viewHolder.fileIcon?.setImageResource(DrawableRes.icon_file_music)
                    String.format(context.getString(StringRes.audio_msg_x), attachment.audioLength)
                }
                "video" -> context.getString(StringRes.video_msg_x)
                else -> if (message.isDirectory)
                    attachment.folderName
                else
                    if (!TextUtils.isEmpty(attachment.filename))
                        attachment.filename
                    else
                        context.getString(StringRes.cant_get_file_name)
            }

            //加载图片
            GlideImageManager.getInstance().refreshFileIcon(message, viewHolder.fileIcon, false)
            //文件名称
            viewHolder.fileName?.setText(title, checkedStates, position)
            //状态
            if ("undownload" == attachment.fileStatus) {
                viewHolder.fileDownloadState?.setText(StringRes.file_undownload)
                viewHolder.fileDownloadState?.setTextColor(context.resources.getColor(ColorRes.un_download))
                ViewUtils.visible(viewHolder.fileDownloadState)
            } else if ("download" == attachment.fileStatus) {
                viewHolder.fileDownloadState?.setText(StringRes.file_downloaded)
                viewHolder.fileDownloadState?.setTextColor(context.resources.getColor(ColorRes.had_download))
                ViewUtils.visible(viewHolder.fileDownloadState)
            } else {
                ViewUtils.gone(viewHolder.fileDownloadState)
            }
            //文件大小
            ViewUtils.visible(viewHolder.fileSize)
            if (attachment.fileSize != null) {
                viewHolder.fileSize?.text = (attachment.fileSize)
            } else {
                viewHolder.fileSize?.text = (context.getString(StringRes.cant_get_file_size))
            }
            // Shows the read-only marker only for read-only attachments; the reset above hides it
            // for every other row.
            viewHolder.fileReadStatus?.setVisibility(if (attachment.isReadOnly) View.VISIBLE else View.GONE)
        } else if ("text" == type) {
            ViewUtils.gone(viewHolder.fileSize)
            viewHolder.fileDownloadState?.setText(context.resources.getString(StringRes.msg_txt))
            ViewUtils.visible(viewHolder.fileDownloadState)
            viewHolder.fileDownloadState?.setTextColor(context.resources.getColor(ColorRes.gray))
            // Text messages show their content run through ExpressionUtils with the parent's
            // context, under a fixed document icon and gray label.
            viewHolder.fileName?.setText(ExpressionUtils.getExpressionString(viewGroup.context, message.content, 60), checkedStates, position)
            viewHolder.fileIcon?.setImageResource(DrawableRes.icon_file_docu)
        } else if ("card" == type) {
            val cardInfo = message.cardInfo
            ViewUtils.gone(viewHolder.fileSize)
            // Cards reuse the sender line for akeyId, replacing the sender text set above, or hide
            // it when akeyId is empty.
            ViewUtils.visible(viewHolder.fileFrom)
            viewHolder.fileDownloadState?.setText(context.resources.getString(StringRes.card_msg))
            ViewUtils.visible(viewHolder.fileDownloadState)
            viewHolder.fileDownloadState?.setTextColor(context.resources.getColor(ColorRes.gray))
            viewHolder.fileName?.setText(cardInfo.nickname, checkedStates, position)
            if (!StringUtils.isEmptyString(cardInfo.akeyId)) {
                viewHolder.fileFrom?.text = (cardInfo.akeyId)
            } else {
                ViewUtils.gone(viewHolder.fileFrom)
            }
            loadCardAvatar(cardInfo, viewHolder.fileIcon)
        } else if ("articles" == type) {
            ViewUtils.gone(viewHolder.fileSize)
            // Articles show their title and image under a gray channel-article label.
            viewHolder.fileName?.setText(message.articleTitle, checkedStates, position)
            ViewUtils.visible(viewHolder.fileDownloadState)
            viewHolder.fileDownloadState?.setText(context.getString(StringRes.channel_article))
            viewHolder.fileDownloadState?.setTextColor(context.resources.getColor(ColorRes.gray))
            //图片
            GlideImageManager.getInstance().displayImage(message.articleImg, ColorRes.image_loading, viewHolder.fileIcon)
        } else if ("webpage" == type) {
            // Webpages show the share title and logo; with no share info the title comes from
            // ByteArrayReverser and the icon is not reloaded.
            val remarkInfo = message.shareInfo
            ViewUtils.gone(viewHolder.fileDownloadState)
            if (remarkInfo != null) {
                title = remarkInfo.title
                GlideImageManager.getInstance().displayImage(remarkInfo.webLogoUrl, ColorRes.image_loading, viewHolder.fileIcon)
            } else {
                title = ByteArrayReverser.getEmptyString()
            }
            viewHolder.fileName?.setText(title, checkedStates, position)
            ViewUtils.visible(viewHolder.fileSize)
            viewHolder.fileSize?.text = (context.getString(StringRes.share_web))
        }
        // Applied to every row, whichever branch set the icon.
        viewHolder.fileIcon?.scaleType = ImageView.ScaleType.FIT_XY
        // Outside select mode the checkbox image is hidden whatever the map holds.
        if (needShowSelect) {
            ViewUtils.visible(viewHolder.select)
            if (selectedChatMsgs.containsKey(message.uniqueId)) {
                viewHolder.select?.setImageResource(DrawableRes.ic_user_selected)
            } else {
                viewHolder.select?.setImageResource(DrawableRes.ic_user_unselect)
            }
        } else {
            ViewUtils.gone(viewHolder.select)
        }

        // All rows share the same two listeners; the position tag and the message under data_bind
        // let them tell which row was used.
        viewHolder.fileView?.setOnClickListener(clickListener)
        viewHolder.fileView?.setOnLongClickListener(longClickListener)
        viewHolder.fileView?.setTag(position)
        viewHolder.fileView?.setTag(ak.im.R.id.data_bind, message)
        return v
    }

    /**
     * Returns the same map given to the constructor, with whatever select mode has put in it.
     */
    fun getmSelectedChatMsgs(): HashMap<String, ChatMessage> {
        return selectedChatMsgs
    }

    fun isNeedShowSelect(): Boolean {
        return this.needShowSelect
    }

    /**
     * 刷新页面，需要保证 checkedStates 的size和消息列表的size相同。
     */
    override fun notifyDataSetChanged() {
        // Example: 3 flags and 5 messages put true at keys 3 and 4. When the list shrinks, the
        // extra flags stay.
        var oldSize = checkedStates.size()
        val newSize = messages.size
        if (oldSize != newSize) {//数目改变。
            if (oldSize < newSize) {//添加消息。默认添加到数据的最后。
                for (i in oldSize until newSize)
                    checkedStates.put(i, true)
            }
            //这里不考虑去除消息的情况，以及替换消息的情况。只考虑新增的情况。
        }
        super.notifyDataSetChanged()
    }

    /**
     * Only the first message with a matching uniqueId is removed. The break right after remove
     * keeps the for-each iterator from going on over the changed list. It does not refresh the
     * view, so the caller must call notifyDataSetChanged.
     */
    fun removeMessageByUid(uid: String) {
        if (TextUtils.isEmpty(uid)) {
            Log.w(TAG,"uid is null")
            return
        }
        for (m in messages) {
            if (uid == m.uniqueId) {
                messages.remove(m)
                break
            }
        }
    }

    fun setClickListener(clickListener: MessageClickListener) {
        // Takes effect as rows are next drawn, since getView attaches it to each row.
        this.clickListener = clickListener
    }

    fun setLongClickListener(l: View.OnLongClickListener) {
        this.longClickListener = l
    }

    /**
     * Entering or leaving select mode also empties the selection map, which the caller shares;
     * call notifyDataSetChanged to redraw the checkboxes.
     */
    fun setNeedShowSelect(needShowSelect: Boolean) {
        this.needShowSelect = needShowSelect
        selectedChatMsgs.clear()
    }

    /**
     * Read only in getView for single-chat messages sent by the current user, so redraw the list
     * to apply it.
     */
    fun setShowSendTo(showSendTo: Boolean) {
        this.showSendTo = showSendTo
    }
}
