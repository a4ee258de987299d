package app.event;

/**
 * The message keeping days changed.
 */
public class MessageViewHolder {
}
