package app.event

import ak.im.module.Server

/**
 * Holds one Server in a read-only property; plain class, identity equality.
 */
class ServerInfoEvent(val s: Server)
