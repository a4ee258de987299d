package ak.im.sdk.manager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.lifecycle.Observer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ak.im.R;
import ak.im.module.UpdateBean;
import ak.im.ui.activity.ChooseEnterpriseActivity;

/**
 * The server choice, with the stand-in's server chosen before (the sign-up's way): it checks for an
 * update of that server on entry, and its Confirm does not check the same server again.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
    @Rule
    public final StandIn.Running standIn = new StandIn.Running();

    @Test
    public void theServerChoiceChecksItsServerOnce() throws Exception {
        int[] answers = {0};
        Observer<UpdateBean> counter = bean -> answers[0]++;
        UpdateManager.getInstance().getUpdateBeanLiveData().observeForever(counter);
        int before = answers[0]; // a value kept from before, handed over at once
        ChooseEnterpriseActivity screen = Robolectric.buildActivity(ChooseEnterpriseActivity.class,
                new Intent().putExtra("purpose", "for_sign_up")).setup().get();
        StandIn.await("the check on entry", () -> answers[0] == before + 1);

        screen.findViewById(R.id.selectServerTV).performClick();
        for (int i = 0; i < 20; i++) { // 2 s for an answer that should not come
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        UpdateManager.getInstance().getUpdateBeanLiveData().removeObserver(counter);
        assertEquals(before + 1, answers[0]);
    }
}
