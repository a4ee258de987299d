/*
 * Renders a mixed list of ServerInfo entries, where each entry's infoType picks one of three
 * layouts: 1 is a content row, 2 is a header with an add button, and any other value is a title
 * row. Content rows are styled by layoutType, which sets the background corners and the divider,
 * and by status, which sets the name, hint and button. A tap on the header or on a content row
 * first calls needGoOpen. While AccountManager.botSupportCached is false, that call shows a prompt
 * dialog and stops navigation. Otherwise DealAddBoxActivity is started with the entry serialized
 * by Gson under "server_info".
 */
package adapter

import ak.im.module.ServerInfo
import ak.im.sdk.manager.AccountManager
import ak.im.ui.activity.AddBoxActivity
import ak.im.ui.activity.DealAddBoxActivity
import im.utils.AkeyChatUtils
import im.utils.Log
import ak.view.AKeyDialog
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import app.util.ViewUtils

/**
 * 其它密匣适配器
 */
class OtherBoxAdapter(private val activity: AddBoxActivity,
                      private val serverList: ArrayList<ServerInfo>): RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * The when blocks in onBindViewHolder compare these strings against ServerInfo.status, and
     * REQUEST is also written into status by the header click.
     */
    companion object Constants{
        val PENDING="pending"//正在申请
        val APPLYING="applying"//正在审批
        val DONE="done"//完成 密匣通过审批或者被邀请成功
        val REQUEST="request"//用户可发起加入密匣申请
        val REFUSE="reject"//被动拒绝，可重新申请
    }
    /**
     * The dialog is built lazily on the first blocked click and then reused. Its button handlers
     * are registered only at that first creation.
     */
    var dialog:AKeyDialog?=null
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val viewHolder: RecyclerView.ViewHolder
        // viewType comes from getItemViewType, which is ServerInfo.infoType. For example, an
        // infoType of 0 or 3 falls to the else branch and inflates the title layout.
        when (viewType) {
            1 -> {//内容视图
                val view = LayoutInflater.from(activity).inflate(app.ids.LayoutRes.add_other_box_content,parent,false)
                viewHolder = ContentViewHolder(view)
            }
            2 -> {//第一个特殊视图
                val view=LayoutInflater.from(activity).inflate(app.ids.LayoutRes.add_other_box_head,parent,false)
                viewHolder=HeadViewHolder(view)
            }
            else -> {//标题性视图
                val view = LayoutInflater.from(activity).inflate(app.ids.LayoutRes.add_other_box_title,parent,false)
                viewHolder = TitleViewHolder(view)
            }
        }
        return viewHolder
    }

    override fun getItemCount(): Int {
        return serverList.size
    }

    /**
     * onBindViewHolder switches on this same value and casts the holder to match. The list content
     * alone therefore decides which holder class each position gets.
     */
    override fun getItemViewType(position: Int): Int {
        val s=serverList[position]
        return s.infoType
    }
    /**
     * Returns true when the box lacks bot support. In that case it has just shown the dialog, and
     * callers must abort the click.
     */
    fun needGoOpen():Boolean{
        if (!AccountManager.botSupportCached) {
            if (dialog == null) {
                val tmp = AKeyDialog(activity)
                dialog = tmp
                tmp.setTitle(activity.getString(app.ids.StringRes.box_content_42))
                // The message is formatted with m5MBase, the same string the positive button
                // parses as a URI.
                tmp.setMessage(activity.getString(app.ids.StringRes.box_content_43,AccountManager.getInstance().m5MBase))
                // The positive button opens m5MBase through an ACTION_VIEW intent.
                tmp.setPositiveButton(activity.getString(app.ids.StringRes.box_content_19)) { v ->
                    val intent = Intent()
                    intent.action = Intent.ACTION_VIEW
                    val uri = Uri.parse(AccountManager.getInstance().m5MBase)
                    intent.data = uri
                    activity.startActivity(intent)
                }
                tmp.setNegativeButton(activity.getString(app.ids.StringRes.cancel)){
                    // dialog is assigned before this handler can run, so the non-null assertion
                    // holds.
                    dialog!!.dismiss()
                }
            }
            dialog?.show()
        }
        // The flag is read again here, after the dialog has been shown.
        return !AccountManager.botSupportCached
    }
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val s=serverList[position]
        Log.i("OtherBoxAdapter",s.toString())
        when (getItemViewType(position)) {
            2->{//第一个特殊视图
                val view=holder as HeadViewHolder
                view.add.setOnClickListener {
                    //添加新的密匣
                    if (needGoOpen())
                        return@setOnClickListener
                    val i = Intent(activity, DealAddBoxActivity::class.java)
                    // This changes the shared ServerInfo inside serverList itself. The entry keeps
                    // REQUEST status after the click, and the serialized copy carries it.
                    s.status=REQUEST
                    i.putExtra("server_info", Gson().toJson(s))
                    activity.startActivity(i)

                }
            }
            1->{
                val view=holder as ContentViewHolder
                // The divider is reset to visible first. layoutType 2 and 3 hide it again, 0 and 1
                // keep it, and any other layoutType leaves the inflated background and a visible
                // divider.
                ViewUtils.visible(view.line)
                when(s.layoutType) {
                    0 -> view.layout.setBackgroundColor(activity.resources.getColor(app.ids.ColorRes.white))
                    1 ->//上面两个角为圆角
                        view.layout.setBackgroundResource(app.ids.DrawableRes.radius_bg_top_white)
                    2 -> {//下面两个角为圆角，另外，不显示分割线
                        view.layout.setBackgroundResource(app.ids.DrawableRes.radius_bg_bottom_white)
                        ViewUtils.gone(view.line)
                    }
                    3 -> {//独立项，不显示分割线
                        view.layout.setBackgroundResource(app.ids.DrawableRes.shape_beep_setting)
                        ViewUtils.gone(view.line)
                    }
                }
                // A status that matches none of the branches, REQUEST included, leaves the name,
                // hint and button as inflated.
                when(s.status){
                    APPLYING->{ //群申请审批中
                        // APPLYING and REFUSE share the box_content_8 text with server_id
                        // highlighted by addColorToStr, while PENDING uses box_content_6.
                        val str=activity.getString(app.ids.StringRes.box_content_8, s.server_id)
                        view.nameView.text=AkeyChatUtils.addColorToStr(str,s.server_id)
                        ViewUtils.visible(view.hint)
                        view.hint.text=activity.getString(app.ids.StringRes.box_content_28)
                        ViewUtils.gone(view.btn)
                    }
                    PENDING->{//群创建等待审批中
                        val str=activity.getString(app.ids.StringRes.box_content_6, s.server_id)
                        view.nameView.text=AkeyChatUtils.addColorToStr(str,s.server_id)
                        ViewUtils.gone(view.hint)
                        ViewUtils.visible(view.btn)
                    }
                    DONE->{//密匣通过审批,显示密匣id和其他信息
                        view.nameView.text=s.server_id
                        ViewUtils.gone(view.btn)
                        ViewUtils.visible(view.hint)
                        // Hint choice: both flags true gives box_content_11, only
                        // allow_other_add_friend gives box_content_13, only allow_self_add_friend
                        // gives box_content_12, and neither gives box_content_27. For example,
                        // other=true and self=false gives box_content_13.
                        view.hint.text = when{
                            s.allow_other_add_friend && s.allow_self_add_friend ->
                                activity.getString(app.ids.StringRes.box_content_11)
                            s.allow_other_add_friend -> activity.getString(app.ids.StringRes.box_content_13)
                            s.allow_self_add_friend -> activity.getString(app.ids.StringRes.box_content_12)
                            else -> activity.getString(app.ids.StringRes.box_content_27)
                        }
                    }
                    REFUSE->{//审批后者被邀请 被拒绝，根据状态显示
                        val str=activity.getString(app.ids.StringRes.box_content_8, s.server_id)
                        view.nameView.text=AkeyChatUtils.addColorToStr(str,s.server_id)
                        ViewUtils.visible(view.hint)
                        view.hint.text=activity.getString(app.ids.StringRes.passitive_refuse)
                        ViewUtils.gone(view.btn)
                        ViewUtils.gone(view.introduceView)
                    }
                    else->{//默认情况下不做任何操作
                    }
                }
                // Unlike the header, a content row sends the entry with its current status
                // unchanged.
                view.layout.setOnClickListener {
                    //当前密匣不支持小程序，提示开通
                    if (needGoOpen()){
                        return@setOnClickListener
                    }
                    val i = Intent(activity, DealAddBoxActivity::class.java)
                    i.putExtra("server_info", Gson().toJson(s))
                    activity.startActivity(i)

                }
                val des=s.description
                // A null or empty description, or a rejected row, hides the introduction text.
                if (des.isNullOrEmpty() || s.status==REFUSE){
                    ViewUtils.gone(view.introduceView)
                }else{
                    ViewUtils.visible(view.introduceView)
                    view.introduceView.text = des
                }
            }
            else->{//标题性视图
                val view=holder as TitleViewHolder
                // Title rows show description as their heading text.
                view.title.text=s.description
            }
        }
        // Holders are marked non-recyclable, so visibility changes made above are not carried to
        // another position through reuse.
        holder.setIsRecyclable(false)
    }
    inner class TitleViewHolder(itemView: View):RecyclerView.ViewHolder(itemView){
        val title=itemView.findViewById<TextView>(app.ids.ViewIds.title)
        val delete=itemView.findViewById<View>(app.ids.ViewIds.delete)
    }
    inner class HeadViewHolder(itemView: View):RecyclerView.ViewHolder(itemView){
        val add=itemView.findViewById<View>(app.ids.ViewIds.add_box)
    }
    inner class ContentViewHolder(itemView: View):RecyclerView.ViewHolder(itemView){
        val introduceView=itemView.findViewById<TextView>(app.ids.ViewIds.introduce)
        val nameView=itemView.findViewById<TextView>(app.ids.ViewIds.name)
        val hint=itemView.findViewById<TextView>(app.ids.ViewIds.hint)
        val btn=itemView.findViewById<TextView>(app.ids.ViewIds.btn)
        /**
         * This container carries both the background chosen by layoutType and the row's click
         * handler.
         */
        val layout=itemView.findViewById<LinearLayout>(app.ids.ViewIds.back)
        val line=itemView.findViewById<View>(app.ids.ViewIds.line)
    }
}
