package ak.im.sdk.manager;

/**
 * The approval list's state shared between its screens: the number of approvals the list holds.
 */
public class ApprovalManger {

    private long listSize = 0;

    private static class Holder {
        static final ApprovalManger INSTANCE = new ApprovalManger();
    }

    public static ApprovalManger getInstance() {
        return Holder.INSTANCE;
    }

    public long getListSize() {
        return listSize;
    }

    public void setListSize(long listSize) {
        this.listSize = listSize;
    }
}
