/*
 * Smack BOSH connection that passes both constructors unchanged to XMPPBOSHConnection and
 * overrides only two status checks.
 */
package app.xmpp.iq

import org.jivesoftware.smack.bosh.BOSHConfiguration
import org.jivesoftware.smack.bosh.XMPPBOSHConnection
import org.jxmpp.jid.DomainBareJid

class SecureBoshConnection : XMPPBOSHConnection {
    /**
     * Reports no compression for every instance.
     */
    override fun isUsingCompression(): Boolean {
        return false
    }

    constructor(config: BOSHConfiguration?) : super(config) {}

    constructor(username: String?, password: String?, https: Boolean, host: String?, port: Int, filePath: String?, xmppServiceDomain: DomainBareJid?) : super(username, password, https, host, port, filePath, xmppServiceDomain) {}

    /**
     * Returns true for every instance, whatever https flag the second constructor received.
     */
    override fun isSecureConnection(): Boolean {
        return true
    }
}
