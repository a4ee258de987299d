package api

import ak.im.ui.activity.IBaseActivity
import im.utils.Log
import io.reactivex.Observer
import io.reactivex.disposables.Disposable

/**
 * An observer of one HTTP answer: hands the answer to onHandleSuccess and an error's message to
 * onHandleError. With an activity and showLoading, a progress dialog shows until the answer or the error.
 */
abstract class BaseObserver<T : Any> @JvmOverloads constructor(
    private val iBaseActivity: IBaseActivity? = null,
    private val showLoading: Boolean = false
) : Observer<T> {

    override fun onSubscribe(d: Disposable) {
        if (showLoading) {
            iBaseActivity?.showPGDialog(null, "")
        }
    }

    /** The answer is there: the progress dialog goes (observers that override onComplete keep this). */
    override fun onNext(t: T) {
        dismissLoading()
        onHandleSuccess(t)
    }

    override fun onError(e: Throwable) {
        dismissLoading()
        onHandleError(e.message)
    }

    override fun onComplete() {
        dismissLoading()
    }

    private fun dismissLoading() {
        if (showLoading) {
            iBaseActivity?.dismissPGDialog()
        }
    }

    protected abstract fun onHandleSuccess(t: T)

    protected open fun onHandleError(error: String?) {
        Log.w("BaseObserver", "request failed:$error")
    }
}
