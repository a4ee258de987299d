package im.utils;

import android.util.Patterns;

import java.util.regex.Pattern;

/** Patterns that turn parts of message text into links. */
public class SignatureUtils {

    /** Addresses with a scheme (http, https, ftp ...). */
    public static final Pattern LINK_PATTERN = Pattern.compile("\\b[a-zA-Z][a-zA-Z0-9+.-]*://[^\\s]+");

    /** Web addresses, also without a scheme. */
    public static final Pattern WEB_URL_PATTERN = Patterns.WEB_URL;

    private static final Pattern PHONE_PATTERN = Pattern.compile("(\\+\\d{1,3}[- ]?)?\\d{3,4}[- ]?\\d{7,8}|1[3-9]\\d{9}");

    /** Phone numbers. */
    public static Pattern getPattern() {
        return PHONE_PATTERN;
    }
}
