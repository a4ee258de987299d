package ak.im.ui.activity

/**
 * Base of the box-talk management screens (members, adding, deleting); they share the
 * slide-back behaviour and nothing else.
 */
open class BoxTalkManagerBaseActivity : SwipeBackActivity()
