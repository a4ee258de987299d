package app.event;

import ak.im.module.Notice;

/**
 * A group notice was answered; action is "allow" or "reject".
 */
public class GroupNoticeEvent {
    public final Notice notice;
    public final String action;

    public GroupNoticeEvent(Notice notice, String action) {
        this.notice = notice;
        this.action = action;
    }
}
