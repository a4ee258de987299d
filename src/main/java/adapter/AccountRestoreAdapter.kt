/*
 * Builds the rows of a list of restorable accounts. Each row shows a label with the account's
 * phone value and the server id. Each row view is tagged with its position and given one shared
 * click listener, so the listener can tell which entry was tapped.
 */
package adapter

import ak.im.module.AccountInfo
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.util.ViewUtils

/**
 * 恢复账号选择列表
 */
class AccountRestoreAdapter(private val context: Context,
                            private val accountList: ArrayList<AccountInfo>):
    RecyclerView.Adapter<AccountRestoreAdapter.AccountViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AccountViewHolder {
        return AccountViewHolder(LayoutInflater.from(context).
            inflate(app.ids.LayoutRes.restore_list_layout,parent,false))
    }

    override fun getItemCount(): Int {
        return accountList.size
    }

    /**
     * This listener is read only in onBindViewHolder, so rows bound before it is assigned keep the
     * earlier value. Its handler can read the clicked view's tag as an Int position into
     * accountList.
     */
    var listener:View.OnClickListener?=null
    override fun onBindViewHolder(holder: AccountViewHolder, position: Int) {
        val info=accountList[position]
        // The label is phone_number when isUserPhone is true and asimid otherwise; in both cases
        // info.phone is appended after ": ".
        val accountStr=context.getString(if (info.isUserPhone) app.ids.StringRes.phone_number else app.ids.StringRes.asimid)+
                ": ${info.phone}"
        holder.nameView.text=accountStr
        val serverStr=context.getString(app.ids.StringRes.server_qr_code)+": ${info.serverId}"
        holder.serverView.text=serverStr
        // The tag holds the adapter position at the time of binding.
        holder.itemView.tag=position
        holder.itemView.setOnClickListener(listener)
        // The server line is made visible on every bind, whatever the inflated layout sets by
        // default.
        ViewUtils.visible(holder.serverView)
    }

    inner class AccountViewHolder(itemView: View):RecyclerView.ViewHolder(itemView){
        val serverView=itemView.findViewById<TextView>(app.ids.ViewIds.server)
        val nameView=itemView.findViewById<TextView>(app.ids.ViewIds.account)
    }
}
