package im.utils;

import java.util.regex.Pattern;

/** Checks of phone numbers and identity card numbers. */
public class PhoneUtils {

    private static final Pattern CN_MOBILE = Pattern.compile("^1[3-9]\\d{9}$");

    /** An 11-digit mainland mobile number (1, then 3-9, then nine digits). */
    public static boolean isMobileNumberNew(String phone) {
        return phone != null && CN_MOBILE.matcher(phone).matches();
    }

    public static class PhoneNumberChecker {

        private static final int[] ID_WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        private static final char[] ID_CHECK = {'1', '0', 'X', '9', '8', '7', '6', '5', '4', '3', '2'};

        /** An 18-character resident identity number whose last character is its check digit. */
        public static boolean checkIDNo(String id) {
            if (id == null || id.length() != 18) {
                return false;
            }
            int sum = 0;
            for (int i = 0; i < 17; i++) {
                char c = id.charAt(i);
                if (c < '0' || c > '9') {
                    return false;
                }
                sum += (c - '0') * ID_WEIGHTS[i];
            }
            return Character.toUpperCase(id.charAt(17)) == ID_CHECK[sum % 11];
        }

        /** True when a name (an image folder's) is a mobile number. */
        public static boolean isImagePhoneNumber(String name) {
            return isMobileNumberNew(name);
        }
    }
}
