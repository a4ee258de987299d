package im.utils;

/** DateUtils under the name the message handlers use. */
public class TimeUtils extends DateUtils {
}
