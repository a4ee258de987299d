package app.event;

/**
 * The log upload succeeded: the url is the uploaded log's key (the feedback screen hears it as a
 * UrlHolder).
 */
public class UploadLogSuccessEvent extends UrlHolder {
    public UploadLogSuccessEvent(String url) {
        super(url);
    }
}
