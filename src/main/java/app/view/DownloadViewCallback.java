package app.view;

import ak.im.module.WebFileDownloadModel;

/**
 * A list of web file downloads that DownloadManager keeps up to date.
 */
public interface DownloadViewCallback {
    void addDownloadBean(WebFileDownloadModel bean);

    void refreshDownloadState(WebFileDownloadModel bean);

    void refreshDownloadProgress(String uniqueId, int progress, long totalBytes, long startPos);
}
