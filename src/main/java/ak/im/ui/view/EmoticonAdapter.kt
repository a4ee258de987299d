/*
 * Feeds emoticon images to a list widget: each row is inflated once, its ImageView cached in a
 * holder kept as the view tag, and Glide loads the emoticon with a placeholder.
 */
package ak.im.ui.view

import ak.im.module.Emoticon
import ak.im.sdk.manager.GlideImageManager
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import ak.im.R

class EmoticonAdapter(var list: java.util.ArrayList<Emoticon>, var context: Context) : BaseAdapter() {
    override fun getCount(): Int {
        return list.size
    }

    override fun getItem(position: Int): Any {
        return list[position]
    }

    /**
     * The id is just the position, so ids shift whenever the list changes.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val emoticon: Emoticon = list[position]
        var view: View
        val viewHolder: ViewHolder
        // A recycled row is reused; its tag must hold the ViewHolder set when it was inflated.
        if (convertView == null) {
            viewHolder = ViewHolder()
            view = LayoutInflater.from(context).inflate(R.layout.emoticon_adapter_layout, null)
            viewHolder.delete = view.findViewById<View>(R.id.img) as ImageView
            view.tag = viewHolder
        } else {
            view = convertView
            viewHolder = view.tag as ViewHolder
        }
        GlideImageManager.getInstance().displayEmoticon(emoticon,viewHolder.delete,false,R.drawable.emoticon_place)
        return view
    }

    inner class ViewHolder {
        var delete: ImageView? = null
    }

}
