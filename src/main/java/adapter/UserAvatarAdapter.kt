/*
 * Shows an avatar and nickname for each user name in the given list. Each name is resolved through
 * UserManager at bind time, and image loading is left to AvatarManager. The resolved user object
 * is stored as the avatar's tag, so one click listener set through setAvatarOnClickListener can
 * tell which user was tapped.
 */
package adapter

import ak.im.sdk.manager.AvatarManager
import ak.im.sdk.manager.UserManager
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class UserAvatarAdapter(private val context: Context,
                        private val userNames: List<String>,
                        val showName: Boolean = true) : RecyclerView.Adapter<UserAvatarAdapter.AvatarViewHolder>() {
    /**
     * A single manager instance is fetched once per adapter and reused for every bind.
     */
    val userManger: UserManager = UserManager.getInstance()
    override fun getItemCount(): Int {
        return userNames.size
    }

    override fun onBindViewHolder(holder: AvatarViewHolder, position: Int) {
        // The lookup may yield null. In that case the avatar is requested with a null name, the
        // nickname text is set to null and shows empty, and the tag is null, so click handlers
        // must cope with a null tag.
        val userInfo = userManger.getUserInfoByName(userNames[position])
        AvatarManager.getInstance().displayUserAvatar(userInfo?.name, holder.ivAvatar)
        holder.tvName.text = userInfo?.nickName
        holder.ivAvatar.tag = userInfo
        // The listener is read at bind time, so rows bound before setAvatarOnClickListener keep
        // whatever value it held then.
        holder.ivAvatar.setOnClickListener(avatarClickListener)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AvatarViewHolder {
        return AvatarViewHolder(LayoutInflater.from(context).
            inflate(app.ids.LayoutRes.item_cc_user, parent, false))
    }

    private var avatarClickListener: View.OnClickListener? = null

    /**
     * This only stores the listener and does not rebind; only rows bound after this call pick it
     * up.
     */
    fun setAvatarOnClickListener(onClickListener: View.OnClickListener) {
        avatarClickListener = onClickListener
    }

    class AvatarViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ivAvatar: ImageView = itemView.findViewById(app.ids.ViewIds.iv_avatar)
        val tvName: TextView = itemView.findViewById(app.ids.ViewIds.tv_name)
    }
}
