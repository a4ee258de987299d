/*
 * Holds drawable ids for sign-in button artwork and the Google logo as public static final ints.
 * The five fields without a focused, normal or disabled suffix are blank finals set in the static
 * initializer, so they are not compile-time constants and are read at run time. The suffixed
 * variants are constants that get copied into the code that uses them.
 */
package app.signin;

/**
 * Drawable resource ids for the sign-in button artwork and the Google logo.
 */
public final class CommonResourceIds {
    public static final int common_full_open_on_phone;
    public static final int common_google_signin_btn_icon_dark;
    /**
     * Each variant takes the ids right after its base. For example, icon_dark is 2131231096, and
     * its focused, normal, normal_background and disabled variants run from 2131231097 to
     * 2131231100.
     */
    public static final int common_google_signin_btn_icon_dark_focused = 2131231097;
    public static final int common_google_signin_btn_icon_dark_normal = 2131231098;
    public static final int common_google_signin_btn_icon_dark_normal_background = 2131231099;
    public static final int common_google_signin_btn_icon_disabled = 2131231100;
    public static final int common_google_signin_btn_icon_light;
    public static final int common_google_signin_btn_icon_light_focused = 2131231102;
    public static final int common_google_signin_btn_icon_light_normal = 2131231103;
    public static final int common_google_signin_btn_icon_light_normal_background = 2131231104;
    public static final int common_google_signin_btn_text_dark;
    public static final int common_google_signin_btn_text_dark_focused = 2131231106;
    public static final int common_google_signin_btn_text_dark_normal = 2131231107;
    public static final int common_google_signin_btn_text_dark_normal_background = 2131231108;
    public static final int common_google_signin_btn_text_disabled = 2131231109;
    public static final int common_google_signin_btn_text_light;
    public static final int common_google_signin_btn_text_light_focused = 2131231111;
    public static final int common_google_signin_btn_text_light_normal = 2131231112;
    public static final int common_google_signin_btn_text_light_normal_background = 2131231113;
    /**
     * The two logo ids sit apart from the 2131231095 to 2131231113 run used by the button
     * drawables.
     */
    public static final int googleg_disabled_color_18 = 2131232819;
    public static final int googleg_standard_color_18 = 2131232820;

    static {
        common_full_open_on_phone = 2131231095;
        common_google_signin_btn_icon_dark = 2131231096;
        common_google_signin_btn_icon_light = 2131231101;
        common_google_signin_btn_text_dark = 2131231105;
        common_google_signin_btn_text_light = 2131231110;
    }
}
