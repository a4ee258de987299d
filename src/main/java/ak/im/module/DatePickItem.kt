/*
 * Month entry for a picker: its label formats a Calendar set to year, month+1 and day with the
 * pick_month_format resource, so context must be assigned before the picker asks for text.
 */
package ak.im.module

import android.content.Context
import res.StringRes.pick_month_format
import im.utils.DateUtils.date2Str
import com.contrarywind.interfaces.IPickerViewData
import java.util.Calendar

class DatePickItem:IPickerViewData {
    override fun getPickerViewText(): String {
        val calendar = Calendar.getInstance()
        calendar.set(year,month+1,day)
        return date2Str(calendar.time,context.getString(pick_month_format))
    }
    var hour = 0
    var year=0
    var month=0
    var day=0
    lateinit var context: Context

}
