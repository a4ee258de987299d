package ak.im.uitls

import ak.im.callback.DownloadListener
import im.utils.Log

/**
 * Follows the download of the network check page that AKCAppConfiguration caches.
 */
class NetCheckListener : DownloadListener {
    override fun onRecvProgress(current: Long, total: Long, url: String?): Boolean = true

    override fun onRecvResult(result: Boolean, url: String?, reason: String?) {
        Log.i("NetCheckListener", "net check page download result:$result,$reason")
    }

    override fun receiveFileName(fileName: String?) {
    }
}
