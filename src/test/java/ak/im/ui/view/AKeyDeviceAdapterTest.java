/*
 * Checks that the row AKeyDeviceAdapter makes for a scanned key, given an address, a name and a
 * signal value, shows the name in device_name_txt.
 */
package ak.im.ui.view;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.TextView;

import ak.im.R;
import ak.im.module.ABKey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AKeyDeviceAdapterTest {

    /** A Bluetooth key found by the scan is listed under its own name. */
    @Test
    public void aDeviceRowShowsItsName() {
        Context c = RuntimeEnvironment.getApplication();
        AKeyDeviceAdapter adapter = new AKeyDeviceAdapter(c,
                new ArrayList<>(Arrays.asList(new ABKey("00:11:22:33:44:55", "Key 7", -70))));
        // A null convertView asks the adapter for a fresh row; the FrameLayout serves only as its
        // parent.
        TextView name = adapter.getView(0, null, new FrameLayout(c)).findViewById(R.id.device_name_txt);
        assertEquals("Key 7", name.getText().toString());
    }
}
