/*
 * Returns "" to callers that take the empty string from a helper.
 */
package common;

public class StringHelper {

    public static String getEmptyString() {
        return "";
    }
}
