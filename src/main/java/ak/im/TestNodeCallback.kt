package ak.im

import ak.im.callback.DownloadListener
import im.utils.Log

/**
 * Follows the download of a test node list (FeedBackActivity's debug command); the list is read
 * by TestNodeSetup once the file is there.
 */
class TestNodeCallback : DownloadListener {
    override fun onRecvProgress(current: Long, total: Long, url: String?): Boolean = true

    override fun onRecvResult(result: Boolean, url: String?, reason: String?) {
        Log.i("TestNodeCallback", "test node download result:$result,$reason")
    }

    override fun receiveFileName(fileName: String?) {
    }
}
