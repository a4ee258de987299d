/*
 * Checks that FortuneDetailsAdapter reports each row it adds. A counter starts at the initial item
 * count and grows by every inserted range. After a page of three items is added, the counter must
 * equal the new item count, footer included.
 */
package ak.im.ui.adapter;

import static org.junit.Assert.assertEquals;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import t.FortuneItem;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FortuneDetailsAdapterTest {

    /** A page of lines added to the wallet history is reported as inserted: each line and the footer. */
    @Test
    public void aPagesLinesAreReportedInserted() {
        FortuneDetailsAdapter adapter = new FortuneDetailsAdapter(RuntimeEnvironment.getApplication());
        int[] seen = {adapter.getItemCount()};
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            // Only insertions are counted; a whole-data or range-changed notice would leave the
            // counter behind and fail the test.
            @Override public void onItemRangeInserted(int start, int count) { seen[0] += count; }
        });
        adapter.addNewPage(new ArrayList<>(Arrays.asList(new FortuneItem(), new FortuneItem(), new FortuneItem())));
        assertEquals(adapter.getItemCount(), seen[0]);
    }
}
