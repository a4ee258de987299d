package app.event;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The login type that the login presenter posts decides whether the core service logs in and
 * whether the screen shows an automatic login.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LoginTypeTest {

    @Test
    public void coreServiceTakesOnlyKnownLoginTypes() {
        assertTrue(LoginType.isBelongLoginType("manual_login"));
        assertTrue(LoginType.isBelongLoginType("normal_auto_login"));
        assertFalse(LoginType.isBelongLoginType("Manual_Login"));
        assertFalse(LoginType.isBelongLoginType(""));

        assertTrue(LoginType.isAutoLogin("auto_login_after_sign_up"));
        assertFalse(LoginType.isAutoLogin("manual_login"));
    }
}
