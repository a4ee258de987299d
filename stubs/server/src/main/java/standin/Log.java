// Stand-in for the app's server: its log (stdout), where SMS codes are printed instead of sent.
package standin;

import java.time.LocalTime;

public final class Log {
    private Log() {
    }

    public static void log(String message) {
        System.out.println(LocalTime.now().withNano(0) + " [stand-in] " + message);
    }
}
