/*
 * Lists red-packet history entries, with one footer row after them whose text shows either loading
 * or load complete. The footer exists only while there is at least one entry, and it always sits
 * at position items.size. The owner flips the footer state with notifyLoading and
 * notifyLoadComplete, adds pages with addNewPage and replaces everything with resetAllItems. The
 * state setters do not notify the adapter, so the footer text changes only when that row is next
 * bound.
 */
package ak.im.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.ids.ColorRes
import app.ids.LayoutRes
import app.ids.StringRes
import app.ids.ViewIds
import t.FortuneItem

class FortuneDetailsAdapter(mContext: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val context:Context= mContext
    private var items: ArrayList<FortuneItem> = ArrayList()
    private val inflater: LayoutInflater = LayoutInflater.from(mContext)
    private var clickListener: View.OnClickListener? = null
    /**
     * This starts as COMPLETE, so the first footer shows load complete until notifyLoading is
     * called.
     */
    private var status = Status.COMPLETE

    companion object {
        /**正常item*/
        const val ITEM = 1
        /**load more footer*/
        const val FOOTER = 2
    }

    enum class Status {
        EMPTY, LOADING, COMPLETE
    }


    /**
     * 5 entries give 6 rows (5 + footer), while 0 entries give 0 rows with no footer.
     */
    override fun getItemCount(): Int {
        val count = items.size
        return if (count > 0) count + 1 else count
    }

    override fun getItemViewType(position: Int): Int {
        return if (position == items.size) FOOTER else ITEM
    }

    /**
     * This only sets the field; the footer picks it up at its next bind.
     */
    fun notifyLoadComplete() {
        status = Status.COMPLETE
    }

    fun notifyLoading() {
        status = Status.LOADING
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is DetailViewHolder) {
            val item = items[position]

            // Type 1 is shown in red with "-", type 2 in green with "+", and every other type in
            // green with "+" and the return label; the label string is the value of the when.
            val name: String = when( item.type){
                1 ->{
                    holder.money.setTextColor(ContextCompat.getColor(context, ColorRes.red_packet_red))
                    holder.money.text = "-" + context.getString(StringRes.x_yuan, item.money)
                    holder.date.context.getString(StringRes.send_red_packet)
                }
                2 ->{
                    holder.money.setTextColor(ContextCompat.getColor(context, ColorRes.red_packet_green))
                    holder.money.text = "+" + context.getString(StringRes.x_yuan, item.money)
                    holder.date.context.getString(StringRes.open_red_packet)
                }
                else ->{
                    holder.money.setTextColor(ContextCompat.getColor(context, ColorRes.red_packet_green))
                    holder.money.text = "+" + context.getString(StringRes.x_yuan, item.money)
                    holder.date.context.getString(StringRes.return_red_packet)
                }
            }
            with(holder.name){
                text = name
            }
            with(holder.date){
                text = item.time
            }

            // Type 3 always shows not-all-opened; for other types, spanTime > 0 picks the
            // all-opened text, and both texts use item.num.
            if (item.type == 3){
                holder.status.text = holder.status.context.getString(StringRes.not_all_open)
            }else{
                when{
                    item.spanTime > 0 -> holder.status.text = holder.status.context.getString(StringRes.total_x_all_open, item.num)
                    else -> holder.status.text = holder.status.context.getString(StringRes.total_x_not_all_open, item.num)
                }
            }

        } else{
            val loadingViewHolder = holder as LoadingViewHolder
            // Any state other than LOADING, including EMPTY, shows load complete.
            loadingViewHolder.status.setText(if (status == Status.LOADING) StringRes.loading else StringRes.load_complete)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder: RecyclerView.ViewHolder
        if (viewType == ITEM) {
            val view = inflater.inflate(LayoutRes.fortune_details_item, parent, false)
            holder = DetailViewHolder(view)
        } else {
            val view = inflater.inflate(LayoutRes.bottom_loading_txt, parent, false)
            holder = LoadingViewHolder(view)
        }
        return holder
    }

    class DetailViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        internal var v: View = v
        val name: TextView = itemView.findViewById(ViewIds.nameTV)
        val date:TextView = itemView.findViewById(ViewIds.dateTV)
        val money:TextView = itemView.findViewById(ViewIds.moneyTV)
        val status:TextView = itemView.findViewById(ViewIds.statusTV)
    }

    class LoadingViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        internal var v: View = v
        val status: TextView = itemView.findViewById(ViewIds.tv)
    }

    /**
     * Empty pages are ignored. With 0 entries, adding 3 inserts at 0 with count 4 - 0 = 4; with 5
     * entries (6 rows), adding 3 inserts at 5 with count 9 - 6 = 3, and the footer moves to 8.
     */
    fun addNewPage(items: ArrayList<FortuneItem>) {
        if (items.size > 0) {
            val oldCount = itemCount
            this.items.addAll(items)
            // the page's rows, and the footer too when the list was empty before
            notifyItemRangeInserted(this.items.size - items.size, itemCount - oldCount)
        }

    }

    fun setClickListener(l: View.OnClickListener) {
        this.clickListener = l
    }

    /**
     * The entries are copied into the adapter's own list and the whole list is refreshed; the
     * footer status stays as it was.
     */
    fun resetAllItems(items: ArrayList<FortuneItem>) {
        this.items.clear()
        this.items.addAll(items)
        notifyDataSetChanged()
    }

}
