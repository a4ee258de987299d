package ak.im.runner;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.Permission;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;

import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSettings;

import com.tencent.mmkv.MMKV;

import ak.db.KeyValueStorage;

import ak.im.ui.activity.StartActivity;

/**
 * Starts the app from its launcher under Robolectric (its host here) and takes typed commands:
 * see {@link #COMMANDS} and the README. Run by build/start.sh; not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {PendingResults.ActivityShadow.class, PendingResults.PendingIntentShadow.class})
public class StartRunner {
    /** Set by a run whose app ended its process: the next run starts a new one on the same data. */
    private static final String RESTART = "start.restart";
    /** Where the app's data (its files, databases, preferences) waits between two processes. */
    private static final String HELD = "start.held";

    public static void main(String[] args) throws Exception {
        System.setProperty(HELD, Files.createTempDirectory("start-process").toString());
        ExitToRestart exits = new ExitToRestart();
        System.setSecurityManager(exits); // -Djava.security.manager=allow (build/start.sh)
        Result r;
        do {
            // a process of its own: a new sandbox loads the app's classes afresh (no static state kept)
            System.clearProperty(RESTART);
            System.clearProperty("start.exit");
            r = new JUnitCore().run(Request.runner(new NewProcess(StartRunner.class)));
            r.getFailures().forEach(f -> System.err.println(f.getTrace()));
        } while (System.getProperty(RESTART) != null && r.wasSuccessful());
        exits.runnerEnds = true;
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    /** The Robolectric runner with a sandbox of its own (Robolectric otherwise keeps one for each configuration). */
    public static class NewProcess extends RobolectricTestRunner {
        public NewProcess(Class<?> testClass) throws InitializationError {
            super(testClass, defaultInjector().build());
        }
    }

    /** Turns the app's System.exit into the end of its process (noted for the runner) rather than of the runner. */
    private static class ExitToRestart extends SecurityManager {
        volatile boolean runnerEnds;

        @Override
        public void checkPermission(Permission perm) {
        }

        @Override
        public void checkExit(int status) {
            if (!runnerEnds) {
                System.setProperty("start.exit", String.valueOf(status));
                throw new SecurityException("the app's process ends (System.exit(" + status + "))");
            }
        }
    }

    @Test
    public void run() throws Exception {
        Path data = RuntimeEnvironment.getTempDirectory().getBasePath();
        if (System.getProperty(HELD) != null) {
            copy(Paths.get(System.getProperty(HELD)), data); // the data of the process before, if any
        }
        // the phone's maker, so that its push path runs: -Dstart.maker=NAME
        if (!System.getProperty("start.maker", "").isEmpty()) {
            ShadowBuild.setManufacturer(System.getProperty("start.maker"));
        }
        // the permission to show over other apps (calls need it), as a user grants it in the system settings
        ShadowSettings.setCanDrawOverlays(true);
        // the app's log to a file: -Dstart.log=FILE
        if (!System.getProperty("start.log", "").isEmpty()) {
            ShadowLog.stream = new PrintStream(new FileOutputStream(System.getProperty("start.log"), true), true);
        }
        // the host's trusted private CA (like a CA the user installs on a device): -Dstart.ca=HOST=PEMFILE
        String[] ca = System.getProperty("start.ca", "").split("=", 2);
        if (ca.length == 2 && new File(ca[1]).isFile()) {
            MMKV.initialize(RuntimeEnvironment.getApplication()); // as StartActivity does on the way in
            KeyValueStorage.KV().putString("private_ca:" + ca[0], new String(Files.readAllBytes(Paths.get(ca[1])), StandardCharsets.US_ASCII));
        }
        // the phone's language, which Settings > Language "Follow the system" takes: -Dstart.lang=vi (a qualifier)
        if (!System.getProperty("start.lang", "").isEmpty()) {
            RuntimeEnvironment.setQualifiers(System.getProperty("start.lang"));
            Locale.setDefault(Resources.getSystem().getConfiguration().getLocales().get(0));
        }
        AppDriver app = new AppDriver();
        SecondUser bob = new SecondUser(System.out);
        File dir = new File(System.getProperty("start.shots", "target/shots"));
        dir.mkdirs();
        int shot = Integer.getInteger("start.shot", 0); // on from the process before
        try {
            app.launch(StartActivity.class);
        } catch (AppDriver.ProcessEnded e) {
            // seen after the next command
        }
        System.out.println("started: " + (app.current() == null ? "none" : app.current().getClass().getName()) + " (" + COMMANDS + ")");
        app.printToasts();
        for (String line; AppDriver.ended() == null && (line = readLine()) != null; ) {
            String[] w = line.trim().split("\\s+", 3);
            String rest = line.trim().contains(" ") ? line.trim().substring(line.trim().indexOf(' ') + 1).trim() : "";
            try {
                switch (w[0]) {
                    case "tap": app.tap(rest); break;
                    case "long": app.longPress(rest); break;
                    case "scroll": app.scroll(rest); break;
                    case "type": app.type(w[1], w.length > 2 ? w[2] : ""); break;
                    case "ime":
                    case "enter": app.editorAction(w[1]); break;
                    case "pattern": app.pattern(w[1], w[2]); break;
                    case "wait": app.waitFor(Double.parseDouble(w[1])); break;
                    case "follow": app.settle(); break;
                    case "result": app.result(code(w[1]), w.length > 2 ? w[2] : null); break;
                    case "open": app.open(intent(rest.split("\\s+"))); break;
                    case "back": app.back(); break;
                    case "show": app.show(System.out, new File(dir, "window-" + (++shot) + ".png")); break;
                    case "bob": bob(bob, line.trim().split("\\s+", 4)); app.settle(); break;
                    case "quit": bob.logout(); return;
                    case "": continue;
                    default: System.out.println("unknown command: " + w[0] + " (" + COMMANDS + ")"); continue;
                }
                System.out.println("ok, now: " + (app.current() == null ? "none" : app.inBackground()
                        ? "none (the app is in the background: open StartActivity brings it back)" : app.current().getClass().getName()));
            } catch (Exception | LinkageError | AssertionError e) {
                if (AppDriver.ended() == null) {
                    System.out.println("error: " + e);
                    printOwnFrames(e);
                }
            }
            app.printToasts();
        }
        if (AppDriver.ended() != null) {
            // as on a phone: the process is gone, the app starts again from its launcher icon
            System.out.println("the app ended its process (" + AppDriver.ended() + "): it starts again, as from its icon"
                    + " (a second user signs in again: bob login)");
            bob.logout();
            copy(data, Paths.get(System.getProperty(HELD)));
            System.setProperty("start.shot", String.valueOf(shot));
            System.setProperty(RESTART, "true");
        }
    }

    /** Replaces what is in {@code to} with a copy of the tree {@code from}. */
    private static void copy(Path from, Path to) throws IOException {
        List<Path> paths;
        try (Stream<Path> s = Files.walk(to)) {
            paths = s.sorted(java.util.Comparator.reverseOrder()).collect(java.util.stream.Collectors.toList());
        }
        for (Path p : paths) {
            if (!p.equals(to)) {
                Files.delete(p);
            }
        }
        try (Stream<Path> s = Files.walk(from)) {
            paths = s.collect(java.util.stream.Collectors.toList());
        }
        for (Path p : paths) {
            Path target = to.resolve(from.relativize(p).toString());
            if (Files.isDirectory(p)) {
                Files.createDirectories(target);
            } else {
                Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** One line of standard input, read without reading ahead (the next process reads on from there). */
    private static String readLine() throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b; (b = System.in.read()) != '\n'; ) {
            if (b < 0) {
                return line.size() == 0 ? null : line.toString(StandardCharsets.UTF_8.name());
            }
            line.write(b);
        }
        return line.toString(StandardCharsets.UTF_8.name());
    }

    static final String COMMANDS = "commands: tap WHAT [N], long WHAT [N], type ID TEXT, ime ID, pattern ID DIGITS, wait S, "
            + "follow, result CODE [URI], open CLASS [key=value...], back, show, quit; "
            + "a second user: bob login NAME PASSWORD, bob send USER TEXT, bob group ROOM TEXT, bob folder USER NAME, bob unfriend USER, bob quit ROOM, bob vote ROOM SUBJECT|OPTION|OPTION, bob log";

    private static void bob(SecondUser bob, String[] w) throws Exception {
        switch (w.length > 1 ? w[1] : "") {
            case "login": bob.login(w[2], w[3]); break;
            case "send": bob.send(w[2], w[3]); break;
            case "group": bob.group(w[2], w[3]); break;
            case "folder": bob.folder(w[2], w[3]); break;
            case "unfriend": bob.unfriend(w[2]); break;
            case "quit": bob.quit(w[2]); break;
            case "vote": bob.vote(w[2], w[3]); break;
            case "log": bob.log(); break;
            default: throw new IllegalArgumentException("bob login NAME PASSWORD | bob send USER TEXT | bob group ROOM TEXT | bob folder USER NAME | "
                    + "bob unfriend USER | bob quit ROOM | bob vote ROOM SUBJECT|OPTION|OPTION | bob log");
        }
    }

    private static int code(String word) {
        switch (word.toLowerCase()) {
            case "ok": return Activity.RESULT_OK;
            case "cancel": case "canceled": return Activity.RESULT_CANCELED;
            default: return Integer.parseInt(word);
        }
    }

    /** CLASS (full, or simple under ak.im.ui.activity) and extras key=value; int:, long:, bool: before a value type it. */
    private static Intent intent(String[] words) throws ClassNotFoundException {
        String name = words[0].contains(".") ? words[0] : "ak.im.ui.activity." + words[0];
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Class.forName(name));
        for (int i = 1; i < words.length; i++) {
            String[] kv = words[i].split("=", 2);
            String v = kv.length > 1 ? kv[1] : "";
            if (v.startsWith("int:")) intent.putExtra(kv[0], Integer.parseInt(v.substring(4)));
            else if (v.startsWith("long:")) intent.putExtra(kv[0], Long.parseLong(v.substring(5)));
            else if (v.startsWith("bool:")) intent.putExtra(kv[0], Boolean.parseBoolean(v.substring(5)));
            else intent.putExtra(kv[0], v);
        }
        return intent;
    }

    /** A few stack lines of the app's own code (packages of src/main/java), for each cause. */
    private static void printOwnFrames(Throwable e) {
        String[] own = new File("src/main/java").list();
        List<String> packages = own == null ? Arrays.asList("ak", "app", "im") : Arrays.asList(own);
        for (Throwable t = e; t != null; t = t.getCause() == t ? null : t.getCause()) {
            if (t != e) {
                System.out.println("  caused by: " + t);
            }
            int shown = 0;
            for (StackTraceElement f : t.getStackTrace()) {
                String top = f.getClassName().split("\\.")[0];
                if (packages.contains(top) && !f.getClassName().startsWith("ak.im.runner.") && shown++ < 4) {
                    System.out.println("    at " + f);
                }
            }
        }
    }
}
