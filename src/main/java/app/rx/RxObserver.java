package app.rx;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

/**
 * An Observer that needs only onNext: completion is ignored and an error is logged. dispose()
 * cancels its latest subscription.
 */
public abstract class RxObserver<T> implements Observer<T>, Disposable {
    private Disposable upstream;

    @Override
    public void onSubscribe(Disposable d) {
        upstream = d;
    }

    @Override
    public void dispose() {
        if (upstream != null) upstream.dispose();
    }

    @Override
    public boolean isDisposed() {
        return upstream != null && upstream.isDisposed();
    }

    @Override
    public void onComplete() {
    }

    @Override
    public void onError(Throwable e) {
        im.utils.AkeyChatUtils.logException(e);
    }
}
