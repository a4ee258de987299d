/*
 * Checks the bot list, which is ChannelListActivity opened with purpose "bot". Right after
 * BotManager's init, it shows the bots title and the empty notice. Once one bot is put in the map
 * and followed, a newly opened screen lists one row and hides the notice.
 */
package ak.im.ui.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ak.im.R;
import ak.im.module.AKBot;
import ak.im.sdk.manager.BotManager;
import app.ids.AppContextHolder;

/** Contacts > Bots: the bots one follows under their own title, "Nothing here" when none. */
@RunWith(RobolectricTestRunner.class)
public class BotListTest {

    /**
     * Each call builds a new activity through its full setup, so a screen shows the bots as they
     * stand when it opens; that is why a second screen is opened after following.
     */
    private static ChannelListActivity openBots() {
        return Robolectric.buildActivity(ChannelListActivity.class, new Intent().putExtra("purpose", "bot")).setup().get();
    }

    @Test
    public void listsTheFollowedBots() {
        AppContextHolder.getInstance().init(RuntimeEnvironment.getApplication());
        BotManager bots = BotManager.getSingleton();
        bots.init();
        ChannelListActivity none = openBots();
        assertEquals(none.getString(R.string.lb_bots), ((TextView) none.findViewById(R.id.tv_title_back)).getText().toString());
        assertEquals(View.VISIBLE, none.findViewById(R.id.mTVEmpty).getVisibility());

        bots.putBotIntoMap(new AKBot("1", "weather", "Weather"));
        // blockingFirst waits for the follow's first emission, so the bot is followed before the
        // second screen is built.
        bots.followBot("weather").blockingFirst();
        ChannelListActivity one = openBots();
        RecyclerView list = one.findViewById(R.id.rv);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(View.GONE, one.findViewById(R.id.mTVEmpty).getVisibility());
        // Calls init again, the same call that left the first screen empty, so the followed bot is
        // not left behind for later tests.
        bots.init();
    }
}
