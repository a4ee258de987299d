/*
 * Checks pinning on the Messages list end to end. Alice signs in, bob posts in the group team and
 * then carol texts alice, so carol's chat is the newer one. The main screen is built and
 * refreshed, and then rows are pinned and unpinned one at a time through their long-press menu.
 * After each step, await keeps running the main looper until order sees the expected first two
 * rows, since the list changes only after queued main-thread work.
 */
package ak.im.sdk.manager;

import static ak.im.sdk.manager.StandIn.await;
import static ak.im.sdk.manager.StandIn.signIn;

import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import java.util.concurrent.LinkedBlockingQueue;

import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import ak.im.module.ChatHisBean;
import ak.im.ui.activity.MainActivity;
import app.ids.ViewIds;

/** Pin to top (a Messages row's menu) puts the row first, the latest pin first; Unpin puts it back in time order. */
@RunWith(RobolectricTestRunner.class)
public class SessionStickTest {
    @Rule
    public final StandIn.Running standIn = new StandIn.Running();

    /** Long presses with's row and taps its menu's Pin to top (or Unpin). */
    private static void stick(RecyclerView list, String with) {
        RecyclerView.ViewHolder row = SessionDeleteTest.row(list, with);
        // Gives the detached view holder's view a parent before the long press.
        new FrameLayout(RuntimeEnvironment.getApplication()).addView(row.itemView);
        row.itemView.performLongClick();
        // The latest dialog is the menu the long press opened; the same button pins and unpins.
        ShadowDialog.getLatestDialog().findViewById(ViewIds.btn_stick).performClick();
    }

    /** Whether the list's first two rows are the chats with first and second. */
    private static boolean order(RecyclerView list, String first, String second) {
        String[] withs = new String[2];
        // With fewer than two rows the missing entries stay null, so the check below is false and
        // await keeps polling instead of failing.
        for (int i = 0; i < 2 && i < list.getAdapter().getItemCount(); i++) {
            // Fresh holders are created and bound for positions 0 and 1, so the check reads the
            // adapter's order whether or not rows are laid out; the bound name view's tag carries
            // the row's ChatHisBean.
            RecyclerView.ViewHolder row = list.getAdapter().createViewHolder(list, list.getAdapter().getItemViewType(i));
            list.getAdapter().bindViewHolder(row, i);
            withs[i] = ((ChatHisBean) row.itemView.findViewById(ViewIds.contact_name_txt).getTag()).getWith();
        }
        return first.equals(withs[0]) && second.equals(withs[1]);
    }

    @Test
    public void aPinnedRowStandsFirstTillUnpinned() throws Exception {
        signIn("alice", "alice123");
        await("the group team", () -> GroupManager.getInstance().getGroupBySimpleName("team") != null);
        // The group's full name is the room address, used both to send into it and to compare with
        // a row's with.
        String team = GroupManager.getInstance().getGroupBySimpleName("team").getName();
        String carol = "carol@standin.local";
        XMPPTCPConnection bob = StandIn.connect(standIn.server, "bob", "bob123", new LinkedBlockingQueue<>());
        bob.sendStanza(StandIn.groupText(team, "stick-1", "first"));
        // Waiting here before carol sends keeps carol's text the later one, which makes her row
        // the newer one in time order.
        await("team's text stored", () -> MessageManager.getInstance().getOneMessageByUniqueId("stick-1") != null);
        XMPPTCPConnection carols = StandIn.connect(standIn.server, "carol", "carol123", new LinkedBlockingQueue<>());
        carols.sendStanza(StandIn.textToAlice("stick-2", "later"));
        await("carol's text stored", () -> MessageManager.getInstance().getOneMessageByUniqueId("stick-2") != null);
        bob.disconnect();
        carols.disconnect();
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        RecyclerView list = screen.get().findViewById(ViewIds.mRVApprovalNotification);
        // Reloads the sessions as a pull-to-refresh does.
        screen.get().getSessionFragment().prepareSessionData("pull-refresh");
        await("carol's newer row first", () -> order(list, carol, team));
        stick(list, team);
        await("pinned team first", () -> order(list, team, carol));
        // Pinning carol while team is pinned: the latest pin goes above the earlier one.
        stick(list, carol);
        await("the latest pin, carol, first", () -> order(list, carol, team));
        // The same menu button on a pinned row unpins it; team is still pinned, so it goes back on
        // top.
        stick(list, carol);
        await("carol unpinned below the pinned team", () -> order(list, team, carol));
        stick(list, team);
        await("both unpinned: newest first again", () -> order(list, carol, team));
        screen.destroy(); // without a stop, as SessionDeleteTest leaves it
    }
}
