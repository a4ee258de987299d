package callback;

/** One step that runs with the result of an asynchronous check. */
public interface AsyncAction<T, R> {

    R call(T param);
}
