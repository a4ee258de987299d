/*
 * Binds signed-in devices to the platform's two-line rows, with the device name above its last
 * login time. One click listener, set from outside, is shared by all rows, and it tells them apart
 * by the position stored in each row's tag.
 */
package adapter

import ak.im.module.DeviceBean
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/**
 * The signed-in devices, one row each (name, last login time); a tapped row carries its position as its tag.
 */
class DeviceListAdapter(private val context: Context,
                        private val deviceList: List<DeviceBean>) :
    RecyclerView.Adapter<DeviceListAdapter.DeviceViewHolder>() {

    private var onItemClickListener: View.OnClickListener? = null

    /**
     * The listener is attached in onBindViewHolder, so rows that are already bound keep the one
     * they had.
     */
    fun setOnItemClickListener(listener: View.OnClickListener?) {
        onItemClickListener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DeviceViewHolder {
        return DeviceViewHolder(LayoutInflater.from(context)
            .inflate(android.R.layout.simple_list_item_2, parent, false))
    }

    override fun getItemCount(): Int = deviceList.size

    override fun onBindViewHolder(holder: DeviceViewHolder, position: Int) {
        val bean = deviceList[position]
        holder.nameView.text = bean.deviceName
        holder.timeView.text = bean.deviceTime
        // The tag is the position at bind time, so it matches deviceList only while the list is
        // unchanged since the last bind.
        holder.itemView.tag = position
        holder.itemView.setOnClickListener(onItemClickListener)
    }

    inner class DeviceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val nameView: TextView = itemView.findViewById(android.R.id.text1)
        val timeView: TextView = itemView.findViewById(android.R.id.text2)
    }
}
