/*
 * Wraps one group; as a plain class, instances compare by identity.
 */
package app.event

import ak.im.module.Group

class GroupUpdateEvent(val g: Group)
