package ak.im.runner;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import com.tencent.mmkv.MMKV;

import ak.db.KeyValueStorage;

import ak.im.ui.activity.StartActivity;

/**
 * Starts the app from its launcher under Robolectric (its host here) and takes typed commands:
 * tap ID, type ID TEXT, back, show, quit. Run by build/start.sh; not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartRunner {
    public static void main(String[] args) {
        Result r = JUnitCore.runClasses(StartRunner.class);
        r.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // the host's trusted private CA (like a CA the user installs on a device): -Dstart.ca=HOST=PEMFILE
        String[] ca = System.getProperty("start.ca", "").split("=", 2);
        if (ca.length == 2 && new File(ca[1]).isFile()) {
            MMKV.initialize(RuntimeEnvironment.getApplication()); // as StartActivity does on the way in
            KeyValueStorage.KV().putString("private_ca:" + ca[0], new String(Files.readAllBytes(Paths.get(ca[1])), StandardCharsets.US_ASCII));
        }
        AppDriver app = new AppDriver();
        app.launch(StartActivity.class);
        File dir = new File(System.getProperty("start.shots", "target/shots"));
        dir.mkdirs();
        int shot = 0;
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        System.out.println("started: " + app.current().getClass().getName() + " (commands: tap ID, type ID TEXT, back, show, quit)");
        for (String line; (line = in.readLine()) != null; ) {
            String[] w = line.trim().split("\\s+", 3);
            try {
                switch (w[0]) {
                    case "tap": app.tap(w[1]); break;
                    case "type": app.type(w[1], w.length > 2 ? w[2] : ""); break;
                    case "back": app.back(); break;
                    case "show": app.show(System.out, new File(dir, "window-" + (++shot) + ".png")); break;
                    case "quit": return;
                    case "": continue;
                    default: System.out.println("unknown command: " + w[0]); continue;
                }
                System.out.println("ok, now: " + (app.current() == null ? "none" : app.current().getClass().getName()));
            } catch (RuntimeException e) {
                System.out.println("error: " + e);
            }
        }
    }
}
