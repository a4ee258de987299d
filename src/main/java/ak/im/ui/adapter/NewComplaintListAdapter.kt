/*
 * Builds each complaint row in code as a check box beside a column of type, content and time
 * texts, and binds it from the bean at that position in the list it shares with the activity. The
 * ticked state lives on the bean (isChoose), not in the view, so a recycled row shows the state of
 * whichever bean it is bound to.
 */
package ak.im.ui.adapter

import ak.im.module.NewComplaintBean
import ak.im.ui.activity.NewComplaintListActivity
import ak.im.uitls.AKTools
import android.graphics.Color
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/**
 * The user's complaints, newest data first as the activity keeps them: type, content and time,
 * with a dot for updates not yet read. In bulk mode (setShowCheck(true)) each row has a check
 * box; ticking it tells the activity (changeChosenBeans). The rows are built in code.
 */
class NewComplaintListAdapter(private val activity: NewComplaintListActivity, private val list: ArrayList<NewComplaintBean>) :
    RecyclerView.Adapter<NewComplaintListAdapter.ComplaintHolder>() {
    /**
     * Read only in onBindViewHolder; setShowCheck does not notify, so rows already on screen keep
     * their old check box visibility until they are bound again.
     */
    private var showCheck = false

    class ComplaintHolder(root: View, val check: CheckBox, val type: TextView, val content: TextView, val time: TextView) :
        RecyclerView.ViewHolder(root)

    fun setShowCheck(show: Boolean) {
        showCheck = show
    }

    /**
     * Converts dp to pixels and truncates, e.g. 10 dp at density 3.0 gives 30 px.
     */
    private fun dp(v: Int): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), activity.resources.displayMetrics).toInt()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ComplaintHolder {
        val row = LinearLayout(activity)
        row.setPadding(dp(16), dp(10), dp(16), dp(10))
        row.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val check = CheckBox(activity)
        row.addView(check)
        val texts = LinearLayout(activity)
        texts.orientation = LinearLayout.VERTICAL
        val type = TextView(activity)
        type.setTextColor(Color.BLACK)
        val content = TextView(activity)
        content.setTextColor(Color.DKGRAY)
        content.maxLines = 2
        val time = TextView(activity)
        time.setTextColor(Color.GRAY)
        texts.addView(type)
        texts.addView(content)
        texts.addView(time)
        // Width 0 with weight 1 gives the text column all the width the check box leaves.
        row.addView(texts, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        return ComplaintHolder(row, check, type, content, time)
    }

    override fun onBindViewHolder(holder: ComplaintHolder, position: Int) {
        val bean = list[position]
        // A bean with update set gets "● " in front of its type text; otherwise the type text
        // stands alone.
        holder.type.text = (if (bean.update) "\u25cf " else "") + AKTools.getStrForComplaint(bean.complaintType, activity)
        holder.content.text = bean.content
        holder.time.text = bean.time
        holder.check.visibility = if (showCheck) View.VISIBLE else View.GONE
        // The listener is cleared before isChecked is set, or setting the state on a recycled
        // holder would fire the previous bean's listener and write this value into that bean.
        holder.check.setOnCheckedChangeListener(null)
        holder.check.isChecked = bean.isChoose
        // The lambda captures this bean, so a tick changes the bean the row shows now and passes
        // it to the activity.
        holder.check.setOnCheckedChangeListener { _, checked ->
            bean.isChoose = checked
            activity.changeChosenBeans(bean)
        }
    }

    override fun getItemCount(): Int = list.size
}
