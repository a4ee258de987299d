package ak.im.sdk.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;
import static ak.im.sdk.manager.StandIn.await;
import static ak.im.sdk.manager.StandIn.signIn;

import android.content.Intent;
import android.net.Uri;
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

import ak.im.R;
import ak.im.module.ChatHisBean;
import ak.im.ui.activity.MainActivity;
import ak.im.ui.activity.SignOutQuestionTest;
import app.ids.ViewIds;

/** Carol's row deleted from Messages (its menu's delete, then the question's confirm) goes with her messages. */
@RunWith(RobolectricTestRunner.class)
public class SessionDeleteTest {
    @Rule
    public final StandIn.Running standIn = new StandIn.Running();

    /** The row of the Messages list whose chat is with, bound as the list binds it, or null. */
    static RecyclerView.ViewHolder row(RecyclerView list, String with) {
        RecyclerView.Adapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder row = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(row, i);
            ChatHisBean bean = (ChatHisBean) row.itemView.findViewById(ViewIds.contact_name_txt).getTag();
            if (bean != null && with.equals(bean.getWith())) return row;
        }
        return null;
    }

    @Test
    public void aDeletedRowLeavesMessagesWithItsMessages() throws Exception {
        signIn("alice", "alice123");
        await("the sign-in", () -> XMPPConnectionManager.getInstance().isEffective());
        // from carol, so that the app's receipts leave bob's inbox empty for the tests that follow
        XMPPTCPConnection carol = StandIn.connect(standIn.server, "carol", "carol123", new LinkedBlockingQueue<>());
        carol.sendStanza(StandIn.textToAlice("row-1", "hi"));
        String with = "carol@standin.local";
        await("carol's text stored", () -> MessageManager.getInstance().getRecentContactsWithLastMsg().stream().anyMatch(s -> with.equals(s.getWith())));
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        RecyclerView list = screen.get().findViewById(ViewIds.mRVApprovalNotification);
        screen.get().getSessionFragment().prepareSessionData("pull-refresh"); // the list read again, as a pull down does
        RecyclerView.ViewHolder[] carolsRow = {null};
        await("carol's row in Messages", () -> (carolsRow[0] = row(list, with)) != null);
        new FrameLayout(RuntimeEnvironment.getApplication()).addView(carolsRow[0].itemView); // a long press of a laid out row
        carolsRow[0].itemView.performLongClick();
        ShadowDialog.getLatestDialog().findViewById(ViewIds.del_btn).performClick();
        SignOutQuestionTest.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                RuntimeEnvironment.getApplication().getString(R.string.know)).performClick();
        await("carol's row and text gone", () -> row(list, with) == null
                && MessageManager.getInstance().getOneMessageByUniqueId("row-1") == null
                && MessageManager.getInstance().getRecentContactsWithLastMsg().stream().noneMatch(s -> with.equals(s.getWith())));
        // destroyed without a stop: were it the last started screen, the app would take itself for minimized and
        // drop the sync (and so its listeners) at the next test's sign-in
        carol.disconnect();
        screen.destroy();
    }

    @Test
    public void theNetworkErrorBarOpensTheServersHelpPage() throws Exception {
        signIn("alice", "alice123");
        await("the sign-in", () -> XMPPConnectionManager.getInstance().isEffective());
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        screen.get().findViewById(ViewIds.error_net_view).performClick();
        Intent opened;
        do {
            opened = shadowOf(screen.get()).getNextStartedActivity();
        } while (opened != null && !Intent.ACTION_VIEW.equals(opened.getAction()));
        assertNotNull("the help page opened", opened);
        Uri page = opened.getData();
        assertEquals(AppConfigManager.getInstance().getServer().getAppSrvPort(), page.getPort());
        assertEquals("/neterror.html", page.getPath());
        screen.destroy(); // without a stop, as above
    }
}
