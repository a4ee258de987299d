/*
 * Data class wrapping one group; equality and hashing follow that group.
 */
package app.event

import ak.im.module.Group

data class GroupForbiddenBurnEvent(val g: Group)
