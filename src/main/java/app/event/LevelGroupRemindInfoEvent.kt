package app.event

import ak.im.module.Group

/**
 * Data class around one Group; copy and equality come from the compiler.
 */
data class LevelGroupRemindInfoEvent(val g: Group)
