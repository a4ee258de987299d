package adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/**
 * The values of a select-type workflow field, one row each; a tapped row carries its value as its tag.
 */
class SelectFieldAdapter(private val context: Context,
                         private val values: List<String>,
                         private val onItemClick: (View) -> Unit) :
    RecyclerView.Adapter<SelectFieldAdapter.ValueViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ValueViewHolder {
        return ValueViewHolder(LayoutInflater.from(context)
            .inflate(android.R.layout.simple_list_item_1, parent, false))
    }

    override fun getItemCount(): Int = values.size

    override fun onBindViewHolder(holder: ValueViewHolder, position: Int) {
        val value = values[position]
        holder.valueView.text = value
        holder.itemView.tag = value
        holder.itemView.setOnClickListener { onItemClick(it) }
    }

    inner class ValueViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val valueView: TextView = itemView.findViewById(android.R.id.text1)
    }
}
