package transfer;

/** The stage of a file message being sent, shown on its row. */
public final class TransferStatus {

    public static final String ENCRYPTING = "encrypting";
    public static final String UPLOADING = "uploading";

    private TransferStatus() {
    }
}
