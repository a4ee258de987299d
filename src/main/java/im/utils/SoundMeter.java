package im.utils;

/** The level meter of the voice recorder in the unstable chat (the screen only creates it). */
public class SoundMeter {
}
