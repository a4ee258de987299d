/*
 * Adapts a fixed list of strings for the hour WheelView: a position is a list index, and indexOf
 * gives -1 for an absent item.
 */
package ak.im.ui.activity

import com.contrarywind.adapter.WheelAdapter

class HourWheelAdapter(private val items:ArrayList<String>):WheelAdapter<String>{
    override fun getItemsCount(): Int {
        return items.size
    }

    override fun getItem(index: Int): String {
        return items[index]
    }

    override fun indexOf(o: String?): Int {
        return items.indexOf(o)
    }
}
