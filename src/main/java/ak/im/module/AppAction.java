/*
 * Collects the action codes as int constants in a class that cannot be created. The numbering has
 * gaps, so only the listed codes have names, and a new code needs its own constant.
 */
package ak.im.module;

/** Codes of the user actions that are logged to the server (AkeyChatUtils.logNormalAppAction). */
public final class AppAction {
	/**
	 * Each value is a compile-time constant that Java copies into the classes that use it, so
	 * changing a value means rebuilding those classes.
	 */
	public static final int APP_ACTION_0 = 0;
	public static final int APP_ACTION_3 = 3;
	public static final int APP_ACTION_9 = 9;
	public static final int APP_ACTION_10 = 10;
	public static final int APP_ACTION_11 = 11;
	public static final int APP_ACTION_13 = 13;
	public static final int APP_ACTION_14 = 14;
	public static final int APP_ACTION_15 = 15;
	public static final int APP_ACTION_16 = 16;
	public static final int APP_ACTION_17 = 17;
	public static final int APP_ACTION_18 = 18;
	public static final int APP_ACTION_19 = 19;
	public static final int APP_ACTION_20 = 20;
	public static final int APP_ACTION_21 = 21;
	public static final int APP_ACTION_22 = 22;
	public static final int APP_ACTION_23 = 23;
	public static final int APP_ACTION_24 = 24;
	public static final int APP_ACTION_25 = 25;
	public static final int APP_ACTION_27 = 27;
	public static final int APP_ACTION_40 = 40;
	public static final int APP_ACTION_41 = 41;
	public static final int APP_ACTION_42 = 42;
	public static final int APP_ACTION_51 = 51;
	public static final int APP_ACTION_62 = 62;
	public static final int APP_ACTION_70 = 70;
	public static final int APP_ACTION_71 = 71;
	public static final int APP_ACTION_72 = 72;

	/**
	 * Private so that no instance can be made.
	 */
	private AppAction() {
	}
}
