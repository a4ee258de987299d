/*
 * Checks that a BroadcastMessageAdapter row shows a text broadcast's send time and recipient
 * count. The message goes to two targets and is stamped 05:06 on 4 March. It is bound into a
 * holder created for its own view type. The test uses the stock Application and initializes the
 * context holder itself.
 */
package ak.im.ui.view;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.TextView;

import ak.im.R;
import ak.im.module.BroadcastBaseMessage;
import ak.im.module.BroadcastTxtMessage;
import ak.im.module.ChatMessageBuilder;
import app.ids.AppContextHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BroadcastMessageAdapterTest {

    /** A sent broadcast is listed with its receiver count and its time in the date_format pattern. */
    @Test
    public void broadcastRowShowsCountAndTime() {
        Context c = RuntimeEnvironment.getApplication();
        AppContextHolder.getInstance().init(c);
        Calendar at = Calendar.getInstance();
        // Seconds and milliseconds keep their current values; the expected text shows only month,
        // day, hour and minute, so they don't matter.
        at.set(2026, Calendar.MARCH, 4, 5, 6);
        ArrayList<String> targets = new ArrayList<>();
        targets.add("bob@standin");
        targets.add("carol@standin");
        BroadcastBaseMessage msg = new BroadcastTxtMessage(targets,
                new ChatMessageBuilder("text").setContent("hello").setTimestamp(at.getTimeInMillis()));
        BroadcastMessageAdapter adapter = new BroadcastMessageAdapter(c, Collections.singletonList(msg));
        // The view type is asked of the adapter for position 0, so the holder matches the row
        // bound into it.
        BroadcastMessageAdapter.BaseViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(c), adapter.getItemViewType(0));
        adapter.onBindViewHolder(holder, 0);
        assertEquals("03-04 05:06", ((TextView) holder.itemView.findViewById(R.id.tv_time)).getText().toString());
        assertEquals("2 recipients", ((TextView) holder.itemView.findViewById(R.id.tv_recipient_count)).getText().toString());
    }
}
