package helper;

/** DensityUtils under the name the group chat screen uses. */
public class DisplayUtils extends im.utils.DensityUtils {
}
