/*
 * Each entry's due time is fixed once, in its constructor, and both getDelay and compareTo measure
 * from it, so entries that are waiting are ordered soonest-due first.
 */
package im.utils;

import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

/** An item that a DelayQueue hands out once its delay (in ns) has passed. */
public class DelayedEntry<K, V> implements Delayed {

    private final Object item;
    private final long dueNanos;

    public DelayedEntry(Object item, long delayNanos) {
        this.item = item;
        // Taking System.nanoTime() here makes the delay count from construction, so getDelay
        // returns zero or less once it has passed.
        this.dueNanos = System.nanoTime() + delayNanos;
    }

    public Object getItem() {
        return item;
    }

    @Override
    public long getDelay(TimeUnit unit) {
        return unit.convert(dueNanos - System.nanoTime(), TimeUnit.NANOSECONDS);
    }

    @Override
    public int compareTo(Delayed other) {
        return Long.compare(getDelay(TimeUnit.NANOSECONDS), other.getDelay(TimeUnit.NANOSECONDS));
    }
}
