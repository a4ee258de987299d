/*
 * Runs once an XMPP connection is established and pings the configured server's XMPP domain, IP
 * and port. Any non-null ping result is sent to the app-error log topic as an XMPP ping report.
 * Nothing happens when no server is configured.
 */
package ak.im.sdk.manager

import ak.im.uitls.AKCCheckPoint
import com.view.universalping.UniversalPing
import org.jetbrains.anko.AnkoAsyncContext

internal object XMPPConnectionEstablishedAction : (AnkoAsyncContext<XMPPConnectionManager>) -> Unit{
     override fun invoke(it: AnkoAsyncContext<XMPPConnectionManager>) {
        val server = AppConfigManager.getInstance().server
        if (server != null) {
            UniversalPing.instance.XmppPing(server.xmppDomain, server.xmppIP, server.xmppPort)?.let {
                AKCCheckPoint.aliyunLog(mapOf(Pair("t",AKCCheckPoint.AKCReportException.AKCReportException_XMPPPING.value.toString()),Pair("msg",it.toString())),AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_APPERROR.value)
            }
        }
    }

}
