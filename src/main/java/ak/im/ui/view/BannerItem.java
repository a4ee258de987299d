package ak.im.ui.view;

/**
 * One page of the guide pager: a picture with a line of text above and below.
 */
public class BannerItem {
    private final String topString;
    private final String bottomString;
    private final int sourceId;

    public BannerItem(String topString, String bottomString, int sourceId) {
        this.topString = topString;
        this.bottomString = bottomString;
        this.sourceId = sourceId;
    }

    public String getTopString() {
        return topString;
    }

    public String getBottomString() {
        return bottomString;
    }

    public int getSourceId() {
        return sourceId;
    }
}
