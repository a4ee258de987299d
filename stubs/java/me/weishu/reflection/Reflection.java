// Stand-in for weishu's FreeReflection (me.weishu:free_reflection, not served): lifts hidden-API limits, which this host does not have.
package me.weishu.reflection;

import android.content.Context;
import android.os.Build;

public class Reflection {
    /** Returns 0 on success. Before Android 9 and off-device there is no hidden-API restriction to lift. */
    public static int unseal(Context context) {
        if (Build.VERSION.SDK_INT < 28) return 0;
        try {
            Class<?> vmRuntime = Class.forName("dalvik.system.VMRuntime");
            Object runtime = vmRuntime.getDeclaredMethod("getRuntime").invoke(null);
            vmRuntime.getDeclaredMethod("setHiddenApiExemptions", String[].class)
                    .invoke(runtime, (Object) new String[]{"L"});
            return 0;
        } catch (Throwable e) {
            // no VMRuntime (plain JVM host): nothing is sealed
            return 0;
        }
    }
}
