package presenter;

/**
 * A paged list presenter (the approval lists): the first load, the next pages, the loading
 * state, and the cancel and release of its queries.
 */
public interface BasePresenter {
    void cancelQuery();

    void destroy();

    void loadApprovals(boolean showLoading);

    void loadNextPage();

    void notifyLoadComplete();

    void notifyLoading();

    /** A presenter for what a message row shows, with no list of its own. */
    static BasePresenter newInstance() {
        return new BasePresenter() {
            @Override
            public void cancelQuery() {
            }

            @Override
            public void destroy() {
            }

            @Override
            public void loadApprovals(boolean showLoading) {
            }

            @Override
            public void loadNextPage() {
            }

            @Override
            public void notifyLoadComplete() {
            }

            @Override
            public void notifyLoading() {
            }
        };
    }

    /**
     * The tip of a red packet opened (the message's body: its creater and reciver): who opened
     * whose packet, by their names in the group when there is one.
     */
    default String getTipsContent(ak.im.module.ChatMessage msg, ak.im.module.Group group, android.content.Context ctx) {
        com.alibaba.fastjson.JSONObject body;
        try {
            body = com.alibaba.fastjson.JSON.parseObject(msg.getContent());
        } catch (Exception e) {
            body = null;
        }
        if (body == null) {
            return msg.getContent() == null ? "" : msg.getContent();
        }
        String me = ak.im.sdk.manager.AppConfigManager.getInstance().getUsername();
        String[] names = new String[2];
        String[] keys = {"reciver", "creater"};
        for (int i = 0; i < 2; i++) {
            String name = im.utils.StringUtils.getUserNameByJid(body.getString(keys[i]));
            ak.im.module.GroupUser gu = group == null || name == null ? null : group.getMemberByName(name);
            names[i] = name != null && name.equals(me) ? ctx.getString(ak.im.R.string.utils_you)
                    : gu != null ? gu.getDisplayName() : (name == null ? "" : name);
        }
        return ctx.getString(ak.im.R.string.utils_red_packet_tip, names[0], names[1]);
    }
}
