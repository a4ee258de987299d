package ak.im.runner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.TextView;

import com.bumptech.glide.request.target.ViewTarget;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ak.application.AKApplication;
import ak.im.R;
import ak.im.ui.activity.AKeyLauncherActivity;
import ak.im.ui.activity.StartActivity;

/** The app's start, as the launcher runs it: privacy prompt, then the launcher's login form. */
@RunWith(RobolectricTestRunner.class)
public class StartFlowTest {

    /**
     * A phone's process starts here, before any sign-in and any Glide request (StartActivity sets Glide's tag id,
     * which Glide refuses once a request was made): the sign-ins and requests of the tests before in this JVM are
     * forgotten.
     */
    @Before
    public void aNewProcess() throws Exception {
        AKApplication.setAppHadLogin(false);
        Field used = ViewTarget.class.getDeclaredField("isTagUsedAtLeastOnce");
        used.setAccessible(true);
        used.setBoolean(null, false);
    }

    @Test
    public void agreeingToThePrivacyPromptGoesOnThroughTheLauncherToTheLoginForm() {
        AppDriver app = new AppDriver();
        app.launch(StartActivity.class);
        TextView guide = (TextView) app.find("tvPrivacyGuide");
        assertTrue(guide.getText().toString().contains(app.current().getString(R.string.privacy_user_agreement)));

        app.tap("tvAgree");

        assertEquals(AKeyLauncherActivity.class, app.current().getClass());
        assertTrue(app.find("btn_login").isShown());
        Context c = RuntimeEnvironment.getApplication();
        assertTrue(c.getSharedPreferences("agree_privacy", Context.MODE_PRIVATE).getBoolean("agree_privacy", false));
    }

    @Test
    public void aUserWhoAgreedBeforeSkipsThePrompt() {
        RuntimeEnvironment.getApplication().getSharedPreferences("agree_privacy", Context.MODE_PRIVATE)
                .edit().putBoolean("agree_privacy", true).commit();
        AppDriver app = new AppDriver();
        app.launch(StartActivity.class);
        assertEquals(AKeyLauncherActivity.class, app.current().getClass());
        assertFalse(app.windows().size() > 1 && app.windows().get(0).findViewById(R.id.tvAgree) != null);
    }
}
