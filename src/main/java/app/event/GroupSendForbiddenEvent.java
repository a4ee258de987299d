package app.event;

/**
 * Posted when a group message is not sent because the sender may not speak in the group.
 */
public class GroupSendForbiddenEvent {
}
