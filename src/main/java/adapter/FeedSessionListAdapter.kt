package adapter

import ak.im.module.AKSessionBean
import ak.im.ui.activity.FeedSessionListActivity
import im.utils.AkeyChatUtils
import im.utils.DateUtils as TimeUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.ids.LayoutRes
import app.ids.ViewIds
import io.github.rockerhieu.emojicon.EmojiconTextView

/**
 * In choose mode, tapping a row returns that session to the activity instead of opening a chat.
 */
class FeedSessionListAdapter(private val content: FeedSessionListActivity, private val sessions: ArrayList<AKSessionBean>) : androidx.recyclerview.widget.RecyclerView.Adapter<androidx.recyclerview.widget.RecyclerView.ViewHolder>() {

    var isChoose = false

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): androidx.recyclerview.widget.RecyclerView.ViewHolder {
        val v = LayoutInflater.from(content).inflate(LayoutRes.feedback_session_item, parent, false)
        return FeedSessionViewHolder(v)
    }

    override fun onBindViewHolder(holder: androidx.recyclerview.widget.RecyclerView.ViewHolder, i: Int) {
        val fs = sessions[i].feedbackSession
        val vh = holder as FeedSessionViewHolder
        // Names longer than 6 characters are cut, e.g. a 9-character name shows its first 6 plus
        // "...". Null or shorter names are shown unchanged.
        vh.nameView.text = if (!fs.nickName.isNullOrEmpty() && fs.nickName.length > 6) fs.nickName.substring(0, 6) + "..." else fs.nickName
        vh.phoneView.text = fs.phone
        // The akey id follows the same rule with an 8-character limit.
        vh.akeyView.text = if (!fs.akeyId.isNullOrEmpty() && fs.akeyId.length > 8) fs.akeyId.substring(0, 8) + "..." else fs.akeyId
        // Choose mode blanks the content and time, leaving only the name, phone and akey id.
        vh.contentView.text = if(isChoose) "" else fs.content
        vh.timeView.text = if(!isChoose) TimeUtils.getDisplayTime(content, sessions[i].premierTime.toString()) else ""
        vh.item.setOnClickListener {
            if(isChoose){
                content.chooseFinish(arrayListOf(sessions[i].with))
            }else {
                AkeyChatUtils.startChatActivity(content, sessions[i].with, null, "feedback", null)
            }
        }
        //通报未读消息数量
        vh.popView.visibility = if(sessions[i].unread<=0) View.GONE else View.VISIBLE
    }

    override fun getItemCount(): Int {
        return sessions.size
    }

    /**
     * There is one row layout, so every position shares view type 0.
     */
    override fun getItemViewType(position: Int): Int {
        return 0
    }

    inner class FeedSessionViewHolder(itemView: View) : androidx.recyclerview.widget.RecyclerView.ViewHolder(itemView) {
        val deleteView = itemView.findViewById<ImageView>(ViewIds.phone_icon)
        val chooseView = itemView.findViewById<ImageView>(ViewIds.akey_icon)
        val nameView = itemView.findViewById<TextView>(ViewIds.name)
        val phoneView = itemView.findViewById<TextView>(ViewIds.phone)
        val akeyView = itemView.findViewById<TextView>(ViewIds.akey)
        val contentView = itemView.findViewById<EmojiconTextView>(ViewIds.content)
        val timeView = itemView.findViewById<TextView>(ViewIds.time)
        val popView = itemView.findViewById<TextView>(ViewIds.pop)
        val item = itemView.findViewById<View>(ViewIds.item)
    }
}
