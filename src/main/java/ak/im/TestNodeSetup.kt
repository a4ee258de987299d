package ak.im

import app.rx.RxObserver
import im.utils.Log
import org.jetbrains.anko.doAsync
import java.io.File
import kotlin.jvm.internal.Ref

/**
 * Once the test node list is downloaded, loads it off the main thread (TestNodeLoader), which
 * saves the nodes and tells the user; a failed download is told at once.
 */
class TestNodeSetup(private val file: File, private val activity: FeedBackActivity) : RxObserver<Any>() {
    override fun onNext(t: Any) {
        doAsync(null, TestNodeLoader(file, Ref.ObjectRef<String>(), activity))
    }

    override fun onError(e: Throwable) {
        Log.w("TestNodeSetup", "test node download failed," + e.message)
        activity.runOnUiThread {
            activity.iBaseActivity.dismissPGDialog()
            activity.iBaseActivity.showAlertDialog("请检查配置文件链接是否正确") {
                activity.iBaseActivity.dismissAlertDialog()
            }
        }
    }
}
