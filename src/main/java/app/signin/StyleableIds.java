package app.signin;

/**
 * Styleable attribute arrays and their indices for the sign-in button and the loading image view.
 */
public final class StyleableIds {
    // SignInButton attributes: buttonSize / colorScheme / scopeUris.
    public static final int SignInButton_buttonSize;
    public static final int SignInButton_colorScheme;
    public static final int SignInButton_scopeUris = 2;
    /**
     * Each index names a position in this array, e.g. SignInButton_scopeUris = 2 selects
     * 2130969795. Reordering entries means renumbering the indices.
     */
    public static final int[] SignInButton = {2130968871, 2130969014, 2130969795};

    // LoadingImageView attributes: circleCrop / imageAspectRatio / imageAspectRatioAdjust.
    public static final int LoadingImageView_circleCrop      = 0;
    public static final int LoadingImageView_imageAspectRatio = 1;
    public static final int LoadingImageView_imageAspectRatioAdjust = 2;
    public static final int[] LoadingImageView = {2130968945, 2130969332, 2130969333};

    static {
        // Assigned here, these indices are not constant expressions.
        SignInButton_buttonSize = 0;
        SignInButton_colorScheme = 1;
    }
}
