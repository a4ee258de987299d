package adapter

import ak.im.module.AccountInfo
import ak.im.sdk.manager.AppConfigManager
import ak.im.ui.activity.ChangeAccountActivity
import app.ids.StringRes
import im.utils.AkeyChatUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.util.ViewUtils

/**
 * 切换账号列表: one row per saved account (its phone, or its name when it has none). In delete
 * mode, toggled by setDelete, each account row shows a delete button that asks the activity to
 * confirm; the blank entry that the activity puts last ("use another account") never shows one.
 */
class AccountListAdapter(private val activity: ChangeAccountActivity,
                         private val accounts: ArrayList<AccountInfo>) :
    RecyclerView.Adapter<AccountListAdapter.AccountViewHolder>() {

    private var deleteMode = false

    fun setDelete() {
        deleteMode = !deleteMode
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AccountViewHolder {
        return AccountViewHolder(LayoutInflater.from(activity)
            .inflate(app.ids.LayoutRes.popu_account_list, parent, false))
    }

    override fun getItemCount(): Int {
        return accounts.size
    }

    override fun onBindViewHolder(holder: AccountViewHolder, position: Int) {
        val info = accounts[position]
        val blank = info.phone.isNullOrEmpty() && info.getuName().isNullOrEmpty()
        holder.phoneText.text = if (blank) activity.getString(StringRes.one_key_login_quite)
            else if (info.phone.isNullOrEmpty()) info.getuName() else info.phone
        if (deleteMode && !blank) ViewUtils.visible(holder.deleteImage) else ViewUtils.gone(holder.deleteImage)
        // a row changes to its account; the blank row last signs out for another one
        holder.itemView.setOnClickListener {
            val pos = holder.adapterPosition
            if (pos != RecyclerView.NO_POSITION && accounts[pos].getuName() != AppConfigManager.getInstance().username)
                AkeyChatUtils.securityExit(activity, activity.iBaseActivity, activity.getString(StringRes.settings_exit_btn),
                    false, if (blank) null else accounts[pos])
        }
        holder.deleteImage.setOnClickListener {
            val pos = holder.adapterPosition
            if (pos != RecyclerView.NO_POSITION) activity.showDeleteDialog(pos, accounts[pos])
        }
    }

    inner class AccountViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val phoneText: TextView = itemView.findViewById(app.ids.ViewIds.phone)
        val deleteImage: ImageView = itemView.findViewById(app.ids.ViewIds.delete)
    }
}
