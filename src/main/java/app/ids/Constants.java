package app.ids;

/** Values that screens hand each other. */
public final class Constants {
    /** "purpose" of the launcher that registers a BoxTalk master device. */
    public static final String REG_BT_MASTER = "reg_bt_master";
    /** Makes the search screen refresh its header. */
    public static final String ACTION_SEARCH_REFRESH_HEADER = "ak.im.action.search_refresh_header";

    private Constants() {
    }
}
