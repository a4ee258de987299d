package ak.im.module

import com.contrarywind.interfaces.IPickerViewData

/** A time of day in the workflow date picker, shown as HH:mm. */
class HourPick : IPickerViewData {
    var hour = 0
    var minute = 0

    override fun getPickerViewText(): String = String.format("%02d:%02d", hour, minute)
}
