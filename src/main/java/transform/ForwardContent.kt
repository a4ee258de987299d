package transform

import ak.im.module.ChatMessage

/**
 * One item of a forward: a message whose copy goes to each chosen peer.
 */
class ForwardContent(val message: ChatMessage)
