/*
 * Holds integer ids for animator, interpolator and motion-spec resources, one public static final
 * int per resource. Fields given a value where they are declared are compile-time constants, so
 * javac copies their values into each class that reads them. The blank fields get their values in
 * the static initializer instead, so readers fetch them at run time once this class is
 * initialized. The values rise in declaration order, and no two are equal.
 */
package app.animation;

/**
 * Animator and interpolator resource ids for app bar, button, card, chip, progress and
 * floating action button animations.
 */
public final class AnimationResourceIds {
    public static final int design_appbar_state_list_animator = 2130837504;
    public static final int design_fab_hide_motion_spec = 2130837505;
    public static final int design_fab_show_motion_spec = 2130837506;
    /**
     * This is a blank final, assigned exactly once in the static block below; dropping that
     * assignment is a compile error. It is not a constant expression, so it cannot serve as a
     * switch case label, unlike design_fab_show_motion_spec.
     */
    public static final int linear_indeterminate_line1_head_interpolator;
    public static final int linear_indeterminate_line1_tail_interpolator;
    public static final int linear_indeterminate_line2_head_interpolator;
    public static final int linear_indeterminate_line2_tail_interpolator;
    public static final int m3_btn_elevated_btn_state_list_anim = 2130837517;
    public static final int m3_btn_state_list_anim = 2130837518;
    public static final int m3_card_elevated_state_list_anim = 2130837519;
    public static final int m3_card_state_list_anim = 2130837520;
    public static final int m3_chip_state_list_anim = 2130837521;
    public static final int m3_elevated_chip_state_list_anim = 2130837522;
    public static final int mtrl_btn_state_list_anim = 2130837523;
    public static final int mtrl_btn_unelevated_state_list_anim = 2130837524;
    public static final int mtrl_card_state_list_anim = 2130837525;
    public static final int mtrl_chip_state_list_anim = 2130837526;
    public static final int mtrl_extended_fab_change_size_collapse_motion_spec;
    public static final int mtrl_extended_fab_change_size_expand_motion_spec;
    public static final int mtrl_extended_fab_hide_motion_spec;
    public static final int mtrl_extended_fab_show_motion_spec;
    public static final int mtrl_extended_fab_state_list_animator = 2130837531;
    public static final int mtrl_fab_hide_motion_spec;
    public static final int mtrl_fab_show_motion_spec;
    public static final int mtrl_fab_transformation_sheet_collapse_spec;
    public static final int mtrl_fab_transformation_sheet_expand_spec;

    static {
        // The interpolator ids take 2130837513 to 2130837516. That keeps the sequence ascending
        // between design_fab_show_motion_spec (2130837506) and m3_btn_elevated_btn_state_list_anim
        // (2130837517).
        linear_indeterminate_line1_head_interpolator = 2130837513;
        linear_indeterminate_line1_tail_interpolator = 2130837514;
        linear_indeterminate_line2_head_interpolator = 2130837515;
        linear_indeterminate_line2_tail_interpolator = 2130837516;
        mtrl_extended_fab_change_size_collapse_motion_spec = 2130837527;
        mtrl_extended_fab_change_size_expand_motion_spec = 2130837528;
        mtrl_extended_fab_hide_motion_spec = 2130837529;
        mtrl_extended_fab_show_motion_spec = 2130837530;
        // The value 2130837531 is skipped here because mtrl_extended_fab_state_list_animator holds
        // it inline, which keeps every id unique.
        mtrl_fab_hide_motion_spec = 2130837532;
        mtrl_fab_show_motion_spec = 2130837533;
        mtrl_fab_transformation_sheet_collapse_spec = 2130837534;
        mtrl_fab_transformation_sheet_expand_spec = 2130837535;
    }
}
