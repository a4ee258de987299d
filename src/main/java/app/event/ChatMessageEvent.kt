package app.event

import ak.im.module.ChatMessage

/**
 * Plain class, so two events holding the same message are not equal.
 */
class ChatMessageEvent(val msg: ChatMessage) {
    /** The message, under the name the notification list reads. */
    val mMsg: ChatMessage get() = msg

    /** A new message that lists of its kind insert. */
    var isAdd = false
        private set

    /** A message that was handled or hidden, which lists drop. */
    var isDelete = false
        private set

    constructor(msg: ChatMessage, isDelete: Boolean) : this(msg) {
        this.isDelete = isDelete
    }

    constructor(msg: ChatMessage, isAdd: Boolean, isDelete: Boolean) : this(msg) {
        this.isAdd = isAdd
        this.isDelete = isDelete
    }
}
