package app.ids;

/**
 * Resource names that the chat list adapter reads as ResourceUtils.LayoutRes.x and
 * ResourceUtils.DrawableRes.x (the same ids as ak.im.R, through the generated holders), and the
 * separator that the account-apply presenter puts into its cache file names.
 */
public final class ResourceUtils {
    /** Between a cache file's prefix and the MD5 of the account resource. */
    public static final String SUBJECT_SPLIT_STR = "_";

    public static final class LayoutRes extends app.ids.LayoutRes {
    }

    public static final class DrawableRes extends app.ids.DrawableRes {
    }

    private ResourceUtils() {
    }
}
