/*
 * Day entry for a picker, labelled with the today string when it matches the current date,
 * otherwise with pick_day_format filled with day.
 */
package ak.im.module

import android.content.Context
import res.StringRes.pick_day_format
import res.StringRes.today
import im.utils.DateUtils.getRightTime
import im.utils.DateUtils.getYearMonthDayHour
import com.contrarywind.interfaces.IPickerViewData

class DayPickItem : IPickerViewData{
    override fun getPickerViewText(): String {
         // Indexes 0 to 2 of dateInt must equal currentYear, currentMonth and day respectively.
         return if(dateInt[0]==currentYear && dateInt[1] == currentMonth && dateInt[2]==day){
                  context.getString(today)
            } else {
                  context.getString(pick_day_format,day)
            }

    }
    var day =0
    var currentYear = 0
    var currentMonth = 0
    lateinit var context: Context
    companion object {
        /**
         * Computed once when the class is first used, so the today check keeps that date for the
         * life of the process; the !! throws if the helper returns null.
         */
        val dateInt = getYearMonthDayHour(getRightTime())!!
    }
}
