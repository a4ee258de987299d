/*
 * Checks under Robolectric, with a plain Application, that a DatePickItem built from a year, a
 * month and a context gives its month label as the picker text.
 */
package ak.im.module;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import app.ids.AppContextHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PickItemTest {

    /** The workflow date wheel labels a month by the pick_month_format pattern. */
    @Test
    public void monthWheelShowsYearAndMonth() {
        Context c = RuntimeEnvironment.getApplication();
        AppContextHolder.getInstance().init(c);
        DatePickItem month = new DatePickItem();
        month.setYear(2026);
        // The assertion expects this 2 to show as 03, one above the value set, so year 2026 and
        // month 2 give "2026-03".
        month.setMonth(2);
        month.setContext(c);
        assertEquals("2026-03", month.getPickerViewText());
    }
}
