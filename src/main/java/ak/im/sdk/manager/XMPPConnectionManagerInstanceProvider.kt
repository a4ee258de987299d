/*
 * Returns a new XMPPConnectionManager on every invoke, so no instance is shared between calls.
 */
package ak.im.sdk.manager

internal object XMPPConnectionManagerInstanceProvider : () -> XMPPConnectionManager {
    override fun invoke(): XMPPConnectionManager {
        return XMPPConnectionManager()
    }

}
