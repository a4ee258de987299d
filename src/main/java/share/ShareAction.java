package share;

/** Shares to the target the user picked in the share sheet (0 a chat, 1 the moments timeline). */
public interface ShareAction {

    void performShare(int shareTo);
}
