package display;

/** DisplayNameHelper under the name the user manager uses. */
public class UserDisplayUtils extends helper.DisplayNameHelper {
}
