package ak.im.sdk.manager;

import static ak.im.sdk.manager.StandIn.await;
import static ak.im.sdk.manager.StandIn.signIn;

import android.widget.ListView;

import java.util.concurrent.LinkedBlockingQueue;

import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import ak.im.R;
import ak.im.ui.activity.DeskTopListActivity;

/** Alice's other device, listed among her desktops, signed out from that list: its session ends and its row goes. */
@RunWith(RobolectricTestRunner.class)
public class DesktopSessionTest {
    @Rule
    public final StandIn.Running standIn = new StandIn.Running();

    @Test
    public void theOtherDeviceIsSignedOutFromTheDesktopList() throws Exception {
        // the screen up first: the app signs in in the foreground (after a test that stopped its last screen, it
        // would take itself for minimized and skip the sync that adds its listeners)
        ActivityController<DeskTopListActivity> screen = Robolectric.buildActivity(DeskTopListActivity.class).setup();
        ListView rows = screen.get().findViewById(R.id.simple_list);
        signIn("alice", "alice123");
        await("the sign-in", () -> XMPPConnectionManager.getInstance().isEffective());
        AppConfigManager.getInstance().getDesktopStatusInfos().clear(); // the other devices of the tests before
        XMPPTCPConnection desk = StandIn.connect(standIn.server, "alice", "alice123", new LinkedBlockingQueue<>());
        String other = desk.getUser().getResourceOrEmpty().toString();
        await("the other device listed", () -> rows.getAdapter().getCount() == 1 && rows.getAdapter().getItem(0).toString().contains(other));
        rows.performItemClick(null, 0, 0);
        await("the other device signed out and unlisted", () -> !desk.isConnected() && rows.getAdapter().getCount() == 0);
        // destroyed without a stop: were it the last started screen, the app would take itself for minimized and
        // drop the sync (and so its listeners) at the next test's sign-in
        screen.destroy();
    }
}
