package app.rx;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

/** An Observer that needs only onNext: completion is ignored and an error is logged. */
public abstract class RxObserver<T> implements Observer<T> {

    @Override
    public void onSubscribe(Disposable d) {
    }

    @Override
    public void onComplete() {
    }

    @Override
    public void onError(Throwable e) {
        im.utils.AkeyChatUtils.logException(e);
    }
}
