package pushcommon;

/**
 * Result of a token request: onComplete with the token (or the error text), onFailed when no
 * request could be made.
 */
public interface TokenCallback {

    void onComplete(boolean isSuccessful, String errorOrToken);

    void onFailed();
}
