package receipt;

/**
 * Which chats show the read receipts of a group (read by some, by all, destroyed).
 */
public final class GroupReceiptManager {

    private GroupReceiptManager() {
    }

    public static boolean isShowGroupReceipt(String chatType) {
        return "group".equals(chatType);
    }
}
