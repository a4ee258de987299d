package ak.im.runner;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The host's part of running the app under Robolectric: launches an activity, follows each
 * activity the app starts (and drops each it finishes, handing its result back to the one that
 * started it), prints what the app asks of the system (pickers, camera) and toasts, and works the
 * visible windows (the activity, dialogs, a popup) by view id name or shown text. It allows each
 * runtime permission the app asks for, as a user taps Allow, and stops when the app ends its
 * process ({@link ProcessEnded}).
 */
public class AppDriver {
    private static final long STEP_MS = 40;

    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    /** For each activity started for a result: who started it and with what. */
    private final Map<Activity, Request> requests = new HashMap<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final PrintStream out;
    private int serviceStarts;
    private int toastsSeen;
    /** The last intent the app handed to the system (a picker, camera, crop), for {@link #result}. */
    private Request lastOutside;
    /** The permission requests already answered. */
    private final Set<PermissionsRequest> answered = new HashSet<>();
    /** The activities under another one that shows: stopped, as on a phone, until they come back. */
    private final Set<Activity> stopped = new HashSet<>();
    /** The app's task went to the back (moveTaskToBack): none of its windows shows until it comes back. */
    private boolean background;

    /** The app ended its process (Process.killProcess, or System.exit that the runner turned down). */
    public static class ProcessEnded extends RuntimeException {
        ProcessEnded(String how) {
            super(how);
        }
    }

    /** How the app ended its process, or null while it runs. */
    public static String ended() {
        if (ShadowProcess.wasKilled(android.os.Process.myPid())) {
            return "Process.killProcess";
        }
        return System.getProperty("start.exit") == null ? null : "System.exit(" + System.getProperty("start.exit") + ")";
    }

    private static class Request {
        final Activity starter;
        final IntentForResult started;

        Request(Activity starter, IntentForResult started) {
            this.starter = starter;
            this.started = started;
        }
    }

    public AppDriver() {
        this(System.out);
    }

    public AppDriver(PrintStream out) {
        this.out = out;
    }

    public Activity launch(Class<? extends Activity> cls) {
        start(new Intent(RuntimeEnvironment.getApplication(), cls), null);
        settle();
        return current();
    }

    public Activity current() {
        return stack.isEmpty() ? null : stack.peek().get();
    }

    /**
     * Runs the main looper, its clock and the app's background work until nothing new happens for
     * a while and the app has no work of its own under way (see {@link #busy}); the app's clock
     * goes on as the wall clock does.
     */
    public void settle() {
        for (int quiet = 0, i = 0; quiet < 25 && i < 400; i++) {
            quiet = step() || busy() ? 0 : quiet + 1;
        }
    }

    /**
     * The app's own work under way: no screen of it is up yet, one of its progress bars shows, or
     * its main thread has a message due within the next few seconds.
     */
    private boolean busy() {
        long next = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis();
        if (current() == null || (next > 0 && next - SystemClock.uptimeMillis() <= 3000)) {
            return true;
        }
        for (View root : reachable()) {
            if (spinning(root)) {
                return true;
            }
        }
        return false;
    }

    private static boolean spinning(View v) {
        if (!v.isShown()) {
            return false;
        }
        if (v instanceof ProgressBar && ((ProgressBar) v).isIndeterminate()) {
            return true;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (spinning(((ViewGroup) v).getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Runs the app for the given seconds, then until it settles. */
    public void waitFor(double seconds) {
        for (long i = 0, n = (long) (seconds * 1000 / STEP_MS); i < n; i++) {
            step();
        }
        settle();
    }

    private boolean step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
        if (ended() != null) {
            throw new ProcessEnded(ended());
        }
        boolean changed = follow();
        try {
            Thread.sleep(STEP_MS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return changed;
    }

    /** Takes up the activities and services the app started since the last look, and drops finished activities. */
    public boolean follow() {
        boolean changed = false;
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Robolectric gives the latest start first: take them all, then start them in order
        List<IntentForResult> started = new ArrayList<>();
        for (IntentForResult r; (r = app.getNextStartedActivityForResult()) != null; ) {
            started.add(r);
        }
        while (app.getNextStartedActivity() != null) {
            // the same starts, listed once more without their request codes
        }
        Collections.reverse(started);
        for (IntentForResult r : started) {
            if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(r.intent.getAction())) {
                continue; // the system's permission prompt: answered below (allow)
            }
            start(r.intent, new Request(current(), r));
            changed = true;
        }
        for (Intent service; (service = app.getNextStartedService()) != null; ) {
            if (service.getComponent() != null) {
                startService(service);
                changed = true;
            }
        }
        for (ActivityController<? extends Activity> c : new ArrayList<>(stack)) {
            PermissionsRequest asked = shadowOf(c.get()).getLastRequestedPermission();
            if (asked != null && answered.add(asked)) {
                allow(c.get(), asked);
                changed = true;
            }
            if (c.get().isFinishing()) {
                boolean top = c == stack.peek();
                stack.remove(c);
                finish(c, top && !stack.isEmpty() && !background ? stack.peek() : null);
                changed = true;
            }
            if (!background && !stack.isEmpty() && shadowOf(c.get()).isTaskMovedToBack()) {
                toBackground();
                changed = true;
            }
        }
        return changed;
    }

    /** The user taps Allow on the system's permission prompt. */
    private void allow(Activity activity, PermissionsRequest asked) {
        out.println("permission asked: " + String.join(", ", asked.requestedPermissions) + " - allowed (the runner taps Allow)");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]); // each 0, PERMISSION_GRANTED
    }

    /** As on a phone when the app's task moves to the back: the screen in front pauses and stops; its stack waits. */
    private void toBackground() {
        background = true;
        ActivityController<? extends Activity> top = stack.peek();
        if (stopped.add(top.get())) {
            top.pause();
            top.stop();
        }
        out.println("the app went to the background (moveTaskToBack): " + top.get().getClass().getName()
                + " is stopped; open StartActivity brings it back, as the app's launcher icon does");
    }

    /** The app's task comes to the front again (its screens start again only as they show). */
    private void toForeground() {
        background = false;
        for (ActivityController<? extends Activity> c : stack) {
            ReflectionHelpers.setField(shadowOf(c.get()), "isTaskMovedToBack", false);
        }
    }

    public boolean inBackground() {
        return background;
    }

    /** As on a phone: the finished one pauses, the one below (if it comes back) starts again, takes the result and resumes, then the finished one stops. */
    private void finish(ActivityController<? extends Activity> c, ActivityController<? extends Activity> below) {
        Activity done = c.get();
        boolean running = !stopped.remove(done);
        if (running) c.pause();
        if (below != null && stopped.remove(below.get())) below.restart();
        answer(done);
        if (below != null) below.resume().windowFocusChanged(true);
        if (running) c.stop();
        c.destroy();
    }

    /** Hands the result of a finished activity to the one that started it for a result. */
    private void answer(Activity done) {
        Request r = requests.remove(done);
        if (r != null && r.starter != null && r.started.requestCode >= 0 && !r.starter.isDestroyed()) {
            shadowOf(r.starter).receiveResult(r.started.intent, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        }
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent, Request request) {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName target = intent.getComponent();
        if (target == null) {
            // an implicit intent: one of the app's own screens if it declares the action, else the system's
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            if (info != null && info.activityInfo != null && app.getPackageName().equals(info.activityInfo.packageName)) {
                target = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
            }
        }
        if (target == null || !app.getPackageName().equals(target.getPackageName())) {
            lastOutside = request;
            out.println("intent for the system" + (request != null && request.started.requestCode >= 0
                    ? " (request " + request.started.requestCode + ", answer with: result CODE [URI])" : "") + ": " + describe(intent));
            return;
        }
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(target.getClassName());
            ActivityController<? extends Activity> below = stack.isEmpty() || stack.peek().get().isFinishing() ? null : stack.peek();
            if (below != null && !stopped.contains(below.get())) {
                below.pause();
            }
            toForeground();
            ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).create();
            if (request != null) {
                requests.put(c.get(), request);
            }
            if (c.get().isFinishing()) { // finished in onCreate: Android goes straight to onDestroy
                answer(c.get());
                c.destroy();
                if (!stack.isEmpty() && !stack.peek().get().isFinishing()) {
                    stack.peek().resume().windowFocusChanged(true);
                }
                return;
            }
            c.start().postCreate(null).resume().visible();
            stack.push(c);
            c.windowFocusChanged(true);
            if (below != null && !below.get().isFinishing() && stopped.add(below.get())) { // the one below is hidden now: stopped until it comes back
                below.stop();
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("the app started a class this build lacks: " + target, e);
        }
    }

    private static String describe(Intent intent) {
        StringBuilder sb = new StringBuilder(String.valueOf(intent.getAction()));
        if (intent.getType() != null) sb.append(" type=").append(intent.getType());
        if (intent.getData() != null) sb.append(" data=").append(intent.getData());
        if (intent.getComponent() != null) sb.append(" component=").append(intent.getComponent().flattenToShortString());
        if (intent.getExtras() != null) {
            for (String key : intent.getExtras().keySet()) {
                Object v = intent.getExtras().get(key);
                sb.append(' ').append(key).append('=').append(v instanceof Intent ? "[" + describe((Intent) v) + "]" : v);
            }
        }
        return sb.toString();
    }

    /** Answers the last intent the app handed to the system, as the picker or camera would. */
    public void result(int code, String uri) {
        if (lastOutside == null || lastOutside.starter == null) {
            throw new IllegalStateException("no intent of the app waits for an answer");
        }
        Intent data = uri == null ? null : new Intent().setData(Uri.parse(uri));
        Request r = lastOutside;
        lastOutside = null;
        shadowOf(r.starter).receiveResult(r.started.intent, code, data);
        settle();
    }

    /**
     * The host opens one of the app's screens by its intent, as a notification does; the launcher
     * activity of an app in the background brings its task back, as the launcher icon does.
     */
    public void open(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        Intent icon = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (background && icon != null && icon.getComponent().equals(intent.getComponent())) {
            toForeground();
            if (stopped.remove(current())) {
                stack.peek().restart();
            }
            stack.peek().resume().windowFocusChanged(true);
            settle();
            return;
        }
        start(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), null);
        settle();
    }

    /** Creates a service the app started (once) and hands it each start and its binds, as Android does. */
    @SuppressWarnings("unchecked")
    private void startService(Intent intent) {
        try {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> c = services.get(name);
            if (c == null) {
                c = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                services.put(name, c);
                // the app's binds to it (its component in its own package) get its binder, as Android hands it over
                ComponentName cn = intent.getComponent();
                shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                        new Intent().setComponent(cn).setPackage(cn.getPackageName()), cn, c.get().onBind(intent));
            }
            c.withIntent(intent).startCommand(0, ++serviceStarts);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("the app started a service this build lacks: " + intent.getComponent(), e);
        }
    }

    /** The root views that show now, the one in front first: popup, dialogs (latest first), then the activity. */
    public List<View> windows() {
        List<View> roots = new ArrayList<>();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        if (popup != null && popup.isShowing()) {
            roots.add(popup.getContentView());
        }
        List<Dialog> dialogs = new ArrayList<>(ShadowDialog.getShownDialogs());
        Collections.reverse(dialogs);
        for (Dialog dialog : dialogs) {
            if (dialog.isShowing()) {
                roots.add(dialog.getWindow().getDecorView());
            }
        }
        if (current() != null) {
            roots.add(current().getWindow().getDecorView());
        }
        return background ? new ArrayList<>() : roots;
    }

    /** The windows a finger reaches: the popup, and the dialog in front, or the activity when no dialog shows. */
    private List<View> reachable() {
        List<View> reach = new ArrayList<>();
        for (View root : windows()) {
            reach.add(root);
            if (isDialog(root)) {
                break;
            }
        }
        return reach;
    }

    private static boolean isDialog(View root) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.getWindow().getDecorView() == root) {
                return true;
            }
        }
        return false;
    }

    /** The first visible view with this id name, or else showing this text. */
    public View find(String target) {
        return find(target, 1);
    }

    /**
     * The n-th (from 1) visible view on the screen, front window first, with this id name; if none has it, the
     * n-th showing this text (or content description, or an empty field's hint), else the n-th whose text contains it.
     */
    public View find(String target, int n) {
        int id = RuntimeEnvironment.getApplication().getResources().getIdentifier(target, "id", "ak.im");
        List<View> byId = new ArrayList<>(), byText = new ArrayList<>(), byPart = new ArrayList<>();
        for (View root : reachable()) {
            collect(root, id, target, byId, byText, byPart);
        }
        List<View> found = !byId.isEmpty() ? byId : !byText.isEmpty() ? byText : byPart;
        if (found.size() < n) {
            throw new IllegalArgumentException("no visible view with id or text \"" + target + "\""
                    + (found.isEmpty() ? "" : " number " + n + " (" + found.size() + " shown)"));
        }
        return found.get(n - 1);
    }

    private static void collect(View v, int id, String target, List<View> byId, List<View> byText, List<View> byPart) {
        if (!v.isShown() || !v.getGlobalVisibleRect(new Rect())) { // on the screen, not on a pager's other page
            return;
        }
        if (id != 0 && v.getId() == id) {
            byId.add(v);
        }
        String text = v instanceof TextView ? ((TextView) v).getText().toString() : null;
        if ((text == null || text.isEmpty()) && v.getContentDescription() != null) {
            text = v.getContentDescription().toString();
        }
        if ((text == null || text.isEmpty()) && v instanceof TextView && ((TextView) v).getHint() != null) {
            text = ((TextView) v).getHint().toString(); // an empty field by its hint
        }
        if (text != null && !text.isEmpty()) {
            if (text.trim().equals(target)) {
                byText.add(v);
            } else if (text.contains(target)) {
                byPart.add(v);
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), id, target, byId, byText, byPart);
            }
        }
    }

    /** "WHAT N" as typed: the N-th shown match of WHAT, a bare WHAT the first. */
    public void tap(String typed) {
        press(pick(typed), false);
        settle();
    }

    public void longPress(String typed) {
        press(pick(typed), true);
        settle();
    }

    /** A finger's swipe up on the view: it, or the nearest ancestor that can, scrolls down by its height. */
    public void scroll(String typed) {
        for (View x = pick(typed); x != null; x = x.getParent() instanceof View ? (View) x.getParent() : null) {
            if (x.canScrollVertically(1)) {
                if (x instanceof AbsListView) ((AbsListView) x).scrollListBy(x.getHeight()); else x.scrollBy(0, x.getHeight());
                settle();
                return;
            }
        }
        out.println("nothing scrolls at " + typed);
    }

    /** A last word that is a number picks the N-th match; one that picks none stays part of the text. */
    private View pick(String typed) {
        int space = typed.lastIndexOf(' ');
        if (space > 0 && typed.substring(space + 1).matches("\\d{1,9}")) {
            try {
                return find(typed.substring(0, space), Integer.parseInt(typed.substring(space + 1)));
            } catch (IllegalArgumentException numberPicksNone) {
                // the whole text, below
            }
        }
        return find(typed, 1);
    }

    /**
     * Gives the tap to the view if it takes taps, else to its row's list where the list takes item
     * taps, else to the nearest ancestor that takes them. A disabled view takes none.
     */
    private void press(View v, boolean longPress) {
        for (View x = v; x != null; ) {
            if (longPress ? x.isLongClickable() : x.isClickable()) {
                if (!x.isEnabled()) {
                    out.println("not " + (longPress ? "long-pressed" : "tapped") + ": " + label(x) + " is disabled");
                    return;
                }
                if (longPress) x.performLongClick(); else x.performClick();
                return;
            }
            ViewParent p = x.getParent();
            if (p instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) p;
                int position = list.getPositionForView(x);
                long rowId = list.getItemIdAtPosition(position);
                if (!longPress && (list.getOnItemClickListener() != null || list instanceof ExpandableListView)) {
                    list.performItemClick(x, position, rowId);
                    return;
                }
                if (longPress && list.getOnItemLongClickListener() != null) {
                    list.getOnItemLongClickListener().onItemLongClick(list, x, position, rowId);
                    return;
                }
            }
            x = p instanceof View ? (View) p : null;
        }
        out.println("nothing takes a " + (longPress ? "long press" : "tap") + " at " + label(v));
    }

    private static String label(View v) {
        String name = v.getId() > 0 ? idName(v.getId()) : null;
        String text = v instanceof TextView ? ((TextView) v).getText().toString() : null;
        return v.getClass().getSimpleName() + (name == null ? "" : " #" + name) + (text == null ? "" : " \"" + text + "\"");
    }

    /** TARGET is an id or text, or ID#N for the n-th field of that id. */
    public void type(String target, String text) {
        int hash = target.lastIndexOf('#');
        boolean nth = hash > 0 && target.substring(hash + 1).matches("\\d+");
        ((EditText) find(nth ? target.substring(0, hash) : target, nth ? Integer.parseInt(target.substring(hash + 1)) : 1)).setText(text);
        settle();
    }

    /** The keyboard's action key (Done, Send, Search...) on an input field. */
    public void editorAction(String target) {
        EditText field = (EditText) find(target);
        int action = field.getImeOptions() & EditorInfo.IME_MASK_ACTION;
        field.onEditorAction(action == EditorInfo.IME_ACTION_UNSPECIFIED || action == EditorInfo.IME_ACTION_NONE
                ? EditorInfo.IME_ACTION_DONE : action);
        settle();
    }

    /** One finger dragged over the dots (1 to 9, row by row) of a 3 x 3 pattern view. */
    public void pattern(String target, String dots) {
        View v = find(target);
        float cell = Math.min(v.getWidth(), v.getHeight()) / 3f;
        long down = SystemClock.uptimeMillis();
        float x = 0, y = 0;
        for (int i = 0; i < dots.length(); i++) {
            int dot = dots.charAt(i) - '1';
            float nx = cell * (dot % 3 + 0.5f), ny = cell * (dot / 3 + 0.5f);
            if (i == 0) {
                touch(v, down, MotionEvent.ACTION_DOWN, nx, ny);
            } else {
                for (int s = 1; s <= 10; s++) {
                    touch(v, down, MotionEvent.ACTION_MOVE, x + (nx - x) * s / 10, y + (ny - y) * s / 10);
                }
            }
            x = nx;
            y = ny;
        }
        touch(v, down, MotionEvent.ACTION_UP, x, y);
        settle();
    }

    private static void touch(View v, long down, int action, float x, float y) {
        MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /**
     * The Back key, as on a phone: pressed and let go on the window in front (a popup that takes
     * focus, else the front dialog, else the activity), whose own key handling closes it or goes back.
     */
    public void back() {
        List<View> roots = windows();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        if (popup != null && !popup.isFocusable()) {
            roots.remove(popup.getContentView()); // a popup without focus takes no key
        }
        if (!roots.isEmpty()) {
            long now = SystemClock.uptimeMillis();
            KeyEvent down = new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0);
            roots.get(0).getRootView().dispatchKeyEvent(down);
            roots.get(0).getRootView().dispatchKeyEvent(KeyEvent.changeAction(down, KeyEvent.ACTION_UP));
        }
        settle();
    }

    /** Prints the toasts shown since the last call. */
    public void printToasts() {
        List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        for (; toastsSeen < toasts.size(); toastsSeen++) {
            Toast t = toasts.get(toastsSeen);
            String text = ReflectionHelpers.getField(shadowOf(t), "text");
            out.println("toast: " + (text != null ? text : t.getView() != null ? texts(t.getView()) : ""));
        }
    }

    private static String texts(View v) {
        if (v instanceof TextView) {
            return ((TextView) v).getText().toString();
        }
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                String t = texts(((ViewGroup) v).getChildAt(i));
                if (!t.isEmpty()) sb.append(sb.length() > 0 ? " " : "").append(t);
            }
        }
        return sb.toString();
    }

    /** Prints the activity's class and each visible view's id, text and size; writes the window as PNG. */
    public void show(PrintStream out, File png) throws Exception {
        out.println("activity: " + (current() == null ? "none" : background ? "none (the app is in the background)" : current().getClass().getName()));
        for (View root : windows()) {
            out.println("window: " + root.getClass().getSimpleName());
            print(out, root, "  ");
        }
        if (current() == null || background) {
            return;
        }
        View root = current().getWindow().getDecorView();
        int w = Math.max(1, root.getWidth()), h = Math.max(1, root.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        for (View other : windows()) {
            if (other != root) {
                canvas.save();
                canvas.translate((w - other.getWidth()) / 2f, (h - other.getHeight()) / 2f);
                other.draw(canvas);
                canvas.restore();
            }
        }
        try (FileOutputStream fos = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        out.println("picture: " + png.getAbsolutePath());
    }

    private void print(PrintStream out, View v, String indent) {
        if (!v.isShown() || !v.getGlobalVisibleRect(new Rect())) {
            return;
        }
        String name = v.getId() > 0 ? idName(v.getId()) : null;
        String text = v instanceof TextView ? ((TextView) v).getText().toString() : null;
        if (name != null || (text != null && !text.isEmpty())) {
            out.println(indent + v.getClass().getSimpleName() + (name == null ? "" : " #" + name)
                    + (text == null ? "" : " \"" + text.replace("\n", "\\n") + "\"")
                    + " " + v.getWidth() + "x" + v.getHeight() + (v.isEnabled() ? "" : " disabled"));
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                print(out, g.getChildAt(i), indent + "  ");
            }
        }
    }

    private static String idName(int id) {
        try {
            return RuntimeEnvironment.getApplication().getResources().getResourceEntryName(id);
        } catch (Exception e) {
            return null;
        }
    }
}
