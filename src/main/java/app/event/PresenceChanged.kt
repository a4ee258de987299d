package app.event

import org.jxmpp.jid.BareJid

/**
 * Data class around a BareJid; events with equal JIDs compare and hash alike.
 */
data class PresenceChanged(val bareJid: BareJid)
