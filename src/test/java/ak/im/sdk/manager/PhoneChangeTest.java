package ak.im.sdk.manager;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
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

import ak.im.R;
import ak.im.ui.activity.ChangePhoneActivity;
import ak.im.ui.activity.ProfileActivity;
import ak.im.ui.activity.settings.BindIngPhoneActivity;
import app.ids.ViewIds;

/**
 * The phone number changes through ChangePhoneActivity: the password check's token, the SMS code
 * asked for by the get-code text and entered with the keyboard's Done; after a security phone's bind too, when the
 * open profile shows the new number at once.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneChangeTest {
    @Rule
    public final StandIn.Running standIn = new StandIn.Running();

    /** The SMS code that ask has the stand-in send to phone: it prints it where a phone would receive it. */
    private static String smsCode(String phone, Runnable ask) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setOut(new PrintStream(log, true));
        try {
            ask.run();
            Pattern code = Pattern.compile("SMS code for " + phone + ": (\\d+)");
            StandIn.await("the SMS code", () -> code.matcher(log.toString()).find());
            Matcher sms = code.matcher(log.toString());
            sms.find();
            return sms.group(1);
        } finally {
            System.setOut(out);
        }
    }

    /** Signs alice in and changes her number in ChangePhoneActivity, first running before (its screen open). */
    private void change(String phone, Runnable before) throws Exception {
        StandIn.signIn("alice", "alice123");
        // the sign-in's sync, which comes after the app's listeners (the server's push of the new number among them)
        StandIn.await("the sign-in's sync", () -> UserManager.getInstance().contactersContainsKey("bob"));
        before.run();
        String token = AppConfigManager.getInstance().checkPassword("alice123").blockingFirst().getOpToken();
        ChangePhoneActivity screen = Robolectric.buildActivity(ChangePhoneActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ChangePhoneActivity.class).putExtra("token_key", token)).setup().get();
        ((EditText) screen.findViewById(ViewIds.et_phone)).setText(phone);
        String code = smsCode(phone, () -> screen.findViewById(ViewIds.tv_sms_code).performClick());
        EditText smsCode = screen.findViewById(ViewIds.et_sms_code);
        smsCode.setText(code);
        smsCode.onEditorAction(EditorInfo.IME_ACTION_DONE);
        StandIn.await("the change", screen::isFinishing);
        assertEquals(phone, standIn.server.state.accounts.get("alice").phone);
    }

    @Test
    public void newNumberIsSentWithItsSmsCode() throws Exception {
        change("13900000009", () -> { });
        // the server's push of the changed public info reaches the profile
        StandIn.await("the new number in the app", () -> "13900000009".equals(UserManager.getInstance().getUserMe().getPhone()));
    }

    /** After a security phone's bind (which raises her public version), the open profile shows the new number at once. */
    @Test
    public void aChangeAfterASecurityPhoneBindShowsOnTheProfile() throws Exception {
        ProfileActivity[] profile = new ProfileActivity[1];
        change("13811112222", () -> {
            try {
                BindIngPhoneActivity bind = Robolectric.buildActivity(BindIngPhoneActivity.class).setup().get();
                ((EditText) bind.findViewById(ViewIds.binding_phone_input_txt)).setText("13822223333");
                String code = smsCode("13822223333", () -> bind.findViewById(ViewIds.get_bind_phone_btn).performClick());
                ((EditText) bind.findViewById(ViewIds.binding_get_code_txt)).setText(code);
                StandIn.await("the bind enabled", () -> bind.findViewById(ViewIds.set_btn).isEnabled());
                bind.findViewById(ViewIds.set_btn).performClick();
                StandIn.await("the security phone bound", bind::isFinishing);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            profile[0] = Robolectric.buildActivity(ProfileActivity.class,
                    new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class)).setup().get();
        });
        StandIn.await("the new number on the profile", () ->
                "13811112222".equals(((TextView) profile[0].findViewById(R.id.tv_cellphone)).getText().toString()));
    }
}
