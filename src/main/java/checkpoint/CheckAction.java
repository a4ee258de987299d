package checkpoint;

import android.os.SystemClock;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/** One timed check action (a login, a message send): its steps' durations in ms. */
public class CheckAction {

    public final String name;
    public final String id;
    public final long startTime;
    private final Map<String, Long> pointStarts = new HashMap<>();
    private final Map<String, Long> pointCosts = new LinkedHashMap<>();

    public CheckAction(String name) {
        this.name = name;
        this.id = UUID.randomUUID().toString();
        this.startTime = SystemClock.elapsedRealtime();
    }

    public synchronized void pointStart(String point) {
        pointStarts.put(point, SystemClock.elapsedRealtime());
    }

    /** Records the step's duration; a step that was not started is left out. */
    public synchronized void pointEnd(String point) {
        Long start = pointStarts.remove(point);
        if (start != null) {
            pointCosts.put(point, SystemClock.elapsedRealtime() - start);
        }
    }

    /** The given entries with the action's id, name, total time and step times added. */
    public synchronized Map<String, String> info(Map<String, String> extra) {
        Map<String, String> out = new LinkedHashMap<>();
        if (extra != null) {
            out.putAll(extra);
        }
        out.put("id", id);
        out.put("action", name);
        out.put("cost", String.valueOf(SystemClock.elapsedRealtime() - startTime));
        for (Map.Entry<String, Long> e : pointCosts.entrySet()) {
            out.put(e.getKey(), String.valueOf(e.getValue()));
        }
        return out;
    }
}
