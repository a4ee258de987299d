package ak.im;
import static org.junit.Assert.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import android.content.Context;
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = android.app.Application.class)
public class SmokeTest {
  @Test public void res() {
    Context c = RuntimeEnvironment.getApplication();
    assertEquals("AKey Chat", c.getString(R.string.app_name));
  }
}
