/*
 * Shows a group's sign-in ranking in a RecyclerView. Each row pairs a UserSignInfo with the group
 * member of the same username, showing nickname, cumulative and continuous sign-in counts, rank
 * and avatar. The top three ranks get a crown image and their own rank colour. For a non-Chinese
 * UI, the row is made taller and the cumulative count is moved. A single optional listener
 * receives row clicks with their position.
 */
package ak.im.ui.view

import ak.im.module.Group
import ak.im.module.UserSignInfo
import ak.im.sdk.manager.GlideImageManager
import im.utils.FileUtil
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.asim.protobuf.Akeychat
import im.utils.DensityUtils
import ak.im.R
import app.util.ViewUtils

class SignRankAdapter(private val context: Context, private val signInfos: MutableList<UserSignInfo>, private val group: Group) : RecyclerView.Adapter<SignRankAdapter.SignRankViewHolder>() {
    private var onItemClickListener : OnItemClickListener? = null

	interface OnItemClickListener{
		fun onItemClick(view: View,position: Int)
	}

    fun setOnItemClickListener(listener: OnItemClickListener) {
        onItemClickListener = listener
    }

    override fun getItemCount(): Int = signInfos.size

    override fun onBindViewHolder(holder: SignRankViewHolder, position: Int) {
        // The position is captured at bind time, so the click reports the index the row had when
        // it was last bound.
        holder.itemView.setOnClickListener {
            onItemClickListener?.onItemClick(it, position)
        }
        val userSignInfo = signInfos[position]
        val userSignInInfo: Akeychat.UserMucSignInInfo = userSignInfo.userMucSignInInfo
        // The member is looked up by the username in the sign-in record, and its nickname is shown
        // rather than the raw username.
        val m = group.getMemberByName(userSignInInfo.username)
        holder.nameView?.text = m.userNickname
        holder.allView?.text = String.format(context.getString(R.string.rank_list_sign_cumulative), userSignInInfo.allSigninCount)
        holder.continueView?.text = String.format(context.getString(R.string.rank_list_sign_continu), userSignInInfo.continuousSigninCount)
        holder.positionView?.text = userSignInfo.position.toString()
        // Ranks 1 to 3 show the crown and get a per-rank colour; for example, rank 2 gets
        // crown_two and sign_rank_two. Any higher rank hides the crown and gets sign_rank_other.
        // Both branches set visibility and colour, because recycled holders keep the state of
        // their previous row.
        if (userSignInfo.position <= 3) {
            ViewUtils.visible(holder.isTopView)
            if (userSignInfo.position == 1) {
                holder.isTopView?.setImageResource(R.drawable.crown_one)
                holder.positionView?.setTextColor(context.resources.getColor(R.color.sign_rank_one))
            }
            if (userSignInfo.position == 2) {
                holder.isTopView?.setImageResource(R.drawable.crown_two)
                holder.positionView?.setTextColor(context.resources.getColor(R.color.sign_rank_two))
            }
            if (userSignInfo.position == 3) {
                holder.isTopView?.setImageResource(R.drawable.crown_three)
                holder.positionView?.setTextColor(context.resources.getColor(R.color.sign_rank_three))
            }
        } else {
            ViewUtils.gone(holder.isTopView)
            holder.positionView?.setTextColor(context.resources.getColor(R.color.sign_rank_other))
        }
        try{
            // Outside Chinese, the row is set to 80dp and the cumulative count is anchored below
            // the continuous count and right of the head view.
            if (!FileUtil.currentLanguageIsChinese(context)){
                val itemLayoutParams = holder.itemView.layoutParams
                itemLayoutParams.height = DensityUtils.dipToPx(context,80F)
                // The cast needs RelativeLayout params; if it or any other step throws, the catch
                // below swallows it and the row keeps its default layout.
                val layoutParams = holder.allView?.layoutParams as RelativeLayout.LayoutParams
                layoutParams.apply {
                    removeRule(RelativeLayout.BELOW)
                    removeRule(RelativeLayout.RIGHT_OF)
                    addRule(RelativeLayout.BELOW,R.id.sign_continu_time)
                    addRule(RelativeLayout.RIGHT_OF,R.id.head_view)
                }
            }
        }catch (e:Throwable){}

        // The avatar is loaded by username into the row's head image.
        GlideImageManager.getInstance().displayUserAvatar(userSignInInfo.username, holder.headImg)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SignRankViewHolder {
        // The view is inflated against the parent for its layout params but not attached, since
        // RecyclerView attaches it.
        val view = LayoutInflater.from(context).inflate(R.layout.sign_rank_layout, parent, false)
        return SignRankViewHolder(view)
    }

    /**
     * Each view is looked up once here, so binding does no findViewById calls.
     */
    inner class SignRankViewHolder(itView: View) : RecyclerView.ViewHolder(itView) {
        var positionView: TextView? = null
        var headImg: ImageView? = null
        var nameView: TextView? = null
        var continueView: TextView? = null
        var allView: TextView? = null
        var isTopView: ImageView? = null

        init {
            positionView = itView.findViewById(R.id.rank_positin)
            headImg = itView.findViewById(R.id.rank_list_head)
            nameView = itView.findViewById(R.id.name)
            continueView = itView.findViewById(R.id.sign_continu_time)
            allView = itView.findViewById(R.id.sign_cumulative_time)
            isTopView = itView.findViewById(R.id.is_top)
        }
    }
}
