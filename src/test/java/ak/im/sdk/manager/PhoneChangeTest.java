/*
 * Drives the phone-change and password-reset screens against the StandIn server. A password check
 * yields the operation token that ChangePhoneActivity receives. The SMS code is read from what the
 * server prints to System.out, typed in, and submitted with the keyboard's Done. Afterwards both
 * the server's account and the signed-in user must carry the new number. The other tests check the
 * hint for an empty code and the toast showing a failing reset-code reply's description.
 */
package ak.im.sdk.manager;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import ak.im.R;
import ak.im.ui.activity.ChangePhoneActivity;
import ak.im.ui.activity.ResetPasswordActivity;
import app.ids.ViewIds;

/**
 * The phone number changes through ChangePhoneActivity: the password check's token, the SMS code
 * asked for by the get-code text and entered with the keyboard's Done.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneChangeTest {
    @Rule
    public final StandIn.Running standIn = new StandIn.Running();

    @Test
    public void newNumberIsSentWithItsSmsCode() throws Exception {
        StandIn.signIn("alice", "alice123");
        // the sign-in's sync, which comes after the app's listeners (the server's push of the new number among them)
        StandIn.await("the sign-in's sync", () -> UserManager.getInstance().contactersContainsKey("bob"));
        // checkPassword's blocking result supplies the op token that the screen reads under
        // token_key.
        String token = AppConfigManager.getInstance().checkPassword("alice123").blockingFirst().getOpToken();
        ChangePhoneActivity screen = Robolectric.buildActivity(ChangePhoneActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ChangePhoneActivity.class).putExtra("token_key", token)).setup().get();
        ((EditText) screen.findViewById(ViewIds.et_phone)).setText("13900000009");
        // the stand-in prints the SMS code where a phone would receive it
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Autoflush makes each printed line reach the buffer as it is written, so the polling
        // reads below can see it.
        System.setOut(new PrintStream(log, true));
        Matcher sms;
        try {
            screen.findViewById(ViewIds.tv_sms_code).performClick();
            Pattern code = Pattern.compile("SMS code for 13900000009: (\\d+)");
            // The code request completes asynchronously, so the log is polled. A fresh matcher is
            // then run, because the awaited one is not kept.
            StandIn.await("the SMS code", () -> code.matcher(log.toString()).find());
            sms = code.matcher(log.toString());
            sms.find();
        } finally {
            // Restoring inside finally keeps a timed-out await from leaving System.out captured
            // for later tests.
            System.setOut(out);
        }
        EditText smsCode = screen.findViewById(ViewIds.et_sms_code);
        smsCode.setText(sms.group(1));
        // Done submits the number and code. The screen finishing is the sign that the change went
        // through.
        smsCode.onEditorAction(EditorInfo.IME_ACTION_DONE);
        StandIn.await("the change", screen::isFinishing);
        assertEquals("13900000009", standIn.server.state.accounts.get("alice").phone);
        // the server's push of the changed public info reaches the profile
        StandIn.await("the new number in the app", () -> "13900000009".equals(UserManager.getInstance().getUserMe().getPhone()));
    }

    @Test
    public void aMissingSmsCodeIsShownUnderTheFields() throws Exception {
        StandIn.signIn("alice", "alice123");
        String token = AppConfigManager.getInstance().checkPassword("alice123").blockingFirst().getOpToken();
        ChangePhoneActivity screen = Robolectric.buildActivity(ChangePhoneActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ChangePhoneActivity.class).putExtra("token_key", token)).setup().get();
        ((EditText) screen.findViewById(ViewIds.et_phone)).setText("13900000009");
        ((EditText) screen.findViewById(ViewIds.et_sms_code)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        // With the code field left empty, Done shows this hint.
        TextView hint = screen.findViewById(ViewIds.tv_error_hint);
        assertEquals(screen.getString(R.string.sms_code_empty_hint), hint.getText().toString());
        assertEquals(View.VISIBLE, hint.getVisibility());
    }

    @Test
    public void aServerErrorOnTheResetCodeRequestIsShown() throws Exception {
        // the server answers a password reset's code request with return code 1 (its internal error)
        java.lang.reflect.Field https = standin.StandInServer.class.getDeclaredField("https");
        // The server's private https field is opened by reflection, so a handler for the
        // reset-code path can be registered on it.
        https.setAccessible(true);
        ((com.sun.net.httpserver.HttpServer) https.get(standIn.server)).createContext("/app/reset_pwd_req", ex -> {
            // Return code 1 with description "busy"; the screen is expected to show that
            // description as a toast.
            byte[] reply = "{\"return_code\":1,\"description\":\"busy\",\"reqid\":\"\"}".getBytes("UTF-8");
            // The status is 200, so the failure lives only in the JSON body; the declared length
            // must equal the bytes written.
            ex.sendResponseHeaders(200, reply.length);
            ex.getResponseBody().write(reply);
            ex.close();
        });
        ResetPasswordActivity screen = Robolectric.buildActivity(ResetPasswordActivity.class).setup().get();
        ((EditText) screen.findViewById(ViewIds.reset_user_name)).setText("13800000001");
        screen.findViewById(ViewIds.get_sms_code_txt).performClick();
        StandIn.await("the server's answer shown", () -> ShadowToast.showedToast("busy"));
    }
}
