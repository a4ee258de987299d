package adapter

import ak.im.module.Emoticon
import ak.im.sdk.manager.GlideImageManager
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.CheckBox
import android.widget.ImageView
import app.ids.DrawableResources
import app.ids.LayoutRes
import app.ids.ViewIds
import app.util.ViewUtils

/**
 * Entries with a null or empty id are drawn as fixed icons; isChoose only affects checkboxes on
 * entries that have an id.
 */
class EmoticonListAdapter(var list:ArrayList<Emoticon>,var context: Context,var isChoose:Boolean):BaseAdapter(){
    var restoreCheck = false
    /**
     * Toggles choose mode and makes every bind clear its checkbox. Nothing here resets
     * restoreCheck, so clearing continues on later binds.
     */
    fun changeStatus() {
        restoreCheck = true
        isChoose = !isChoose
        notifyDataSetChanged()
    }

    override fun getCount(): Int {
        return list.size
    }
    override fun getItem(position: Int): Any {
        return list[position]
    }

    override fun getItemId(position: Int): Long {
       return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val e = list[position]
        var view =convertView
        val holder :EmoticonViewHolder
        if(view == null){
            view = LayoutInflater.from(context).inflate(LayoutRes.emoticon_list_layout,parent,false)
            holder = EmoticonViewHolder(view)
            view.tag = holder
        }else{
            holder = view.tag as EmoticonViewHolder
        }
        // An entry without an id is never checkable. Position 0 shows the add icon and other
        // positions show the placeholder.
        if(e.id.isNullOrEmpty()){
            if(position==0) {
                holder.img.setImageResource(DrawableResources.emoticon_add)
            }else{
                holder.img.setImageResource(DrawableResources.emoticon_place)
            }
            ViewUtils.gone(holder.check)
        }else {
            GlideImageManager.getInstance().displayEmoticon(e,holder.img,false,DrawableResources.emoticon_place)
            if (isChoose) {
                ViewUtils.visible(holder.check)
            } else {
                ViewUtils.gone(holder.check)
            }
        }
        // This also runs on recycled rows, so a reused view cannot keep an old checked state.
        if(restoreCheck){
            holder.check.isChecked = false
        }
        return view!!
    }

    class EmoticonViewHolder(var view:View){
        var img:ImageView = view.findViewById(ViewIds.img)
        var check: CheckBox = view.findViewById(ViewIds.check)
    }
}
