package ak.im.sdk.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ak.im.module.RequestSignUpResult;
import ak.im.module.SignUpBuilder;

/**
 * Sign-up, password change and signing out another device through the app's own calls
 * (AppConfigManager's sign-up requests, its password check, its device requests), on the stand-in
 * that StandIn starts.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    @Rule
    public final StandIn.Running standIn = new StandIn.Running();

    @Test
    public void newPhoneSignsUpWithItsCodeAndSignsIn() throws Exception {
        AppConfigManager config = AppConfigManager.getInstance();
        String phone = "13900000077";
        // the stand-in "sends" the SMS code to its log
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Standard output is captured only around the request, and restored in the finally block
        // even if the request throws, so later output is not swallowed.
        System.setOut(new PrintStream(log, true));
        RequestSignUpResult asked;
        try {
            asked = config.getRequestIdBeforeSign(phone, 0).blockingFirst();
        } finally {
            System.setOut(out);
        }
        assertEquals(0, asked.getReturnCode());
        // For this phone the pattern matches a line such as "SMS code for 13900000077: 4821", and
        // group 1 holds the digits.
        Matcher code = Pattern.compile("SMS code for " + phone + ": (\\d+)").matcher(log.toString());
        assertTrue(code.find());
        // The request id from the first call ties the verification and the final sign-up to the
        // same request.
        assertEquals(0, config.verifySMSCodeForSignUp(asked.getReqId(), code.group(1)).blockingFirst().getReturnCode());
        assertEquals(0, config.doRealSignUp(new SignUpBuilder().setReqId(asked.getReqId()).setPassword("carol123")
                .setNickname("Carol")).blockingFirst().getReturnCode());
        StandIn.signIn(phone, "carol123");
        assertTrue(XMPPConnectionManager.getInstance().isEffective());
    }

    @Test
    public void passwordIsCheckedThenChangedAndTheNewOneSignsIn() throws Exception {
        StandIn.signIn("alice", "alice123");
        AppConfigManager config = AppConfigManager.getInstance();
        // A wrong password gives a non-zero return code, and the right one gives 0.
        assertNotEquals(0, config.checkPassword("wrong").blockingFirst().getResult().getReturnCode());
        assertEquals(0, config.checkPassword("alice123").blockingFirst().getResult().getReturnCode());
        // what ModifyPasswordActivity sends after the check (Smack sends it only over TLS, which this host's JVM does not trust here)
        org.jivesoftware.smackx.iqregister.AccountManager.sensitiveOperationOverInsecureConnectionDefault(true);
        org.jivesoftware.smackx.iqregister.AccountManager.getInstance(XMPPConnectionManager.getInstance().getConnection())
                .changePassword("alice456");
        XMPPConnectionManager.getInstance().resetConnection();
        try {
            // With the password changed, this sign-in must throw; reaching fail means the old
            // password was still accepted.
            StandIn.signIn("alice", "alice123");
            fail("the old password still signs in");
        } catch (Exception expected) {
            XMPPConnectionManager.getInstance().resetConnection();
        }
        StandIn.signIn("alice", "alice456");
        assertTrue(XMPPConnectionManager.getInstance().isEffective());
    }

    @Test
    public void otherDeviceIsSignedOutOverTheAppsConnection() throws Exception {
        StandIn.signIn("alice", "alice123");
        XMPPTCPConnection other = StandIn.connect(standIn.server, "alice", "alice123", new LinkedBlockingQueue<>());
        // a later connection in the process (another user's) is not the app's
        XMPPTCPConnection bob = StandIn.connect(standIn.server, "bob", "bob123", new LinkedBlockingQueue<>());
        // The device is identified by the resource part of the other connection's full JID.
        String device = other.getUser().getResourceOrEmpty().toString();
        assertEquals(0, AppConfigManager.getInstance().offLineDevice(device).blockingFirst().getResult().getReturnCode());
        // The sign-out reaches the other connection through the server, so the test waits on its
        // state rather than asserting at once.
        StandIn.await("the other device signed out", () -> !other.isConnected());
        bob.disconnect();
    }
}
