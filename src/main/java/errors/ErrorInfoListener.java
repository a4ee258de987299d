package errors;

/** Receives the code and the text of a failure. */
public interface ErrorInfoListener {

    void setErrorInfo(int code, String error);
}
