/*
 * Declares the contract for a presenter that keeps queued uploads as TransmissionBean entries. It
 * exposes them both through a plain RecyclerView adapter and through an ITransmissionAdapter.
 * Finished entries are reported separately as uploaded and failed, and uploaded ones also come
 * back as protobuf AttachmentInfo records. The count and file-size limits are readable and
 * settable.
 */
package app.contract;

import ak.im.module.TransmissionBean;
import android.net.Uri;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import app.view.ITransmissionAdapter;
import com.asim.protobuf.Akeychat;
import java.util.List;

/**
 * Uploads the attachments of a form (approval, vote, review): picking files, the upload queue and its limits, and the uploaded results.
 */
public interface IAttachUploadPresenter {
    void addOneUploadFileTask(Uri uri);

    void checkWaitingTaskAndMayStartUpload();

    void destroy();

    int getCurrentUploadingTaskCount();

    TransmissionBean getHighestPriorityBean();

    ITransmissionAdapter getIAdapter();

    int getMaxUploadCount();

    /**
     * The size limit is a long, so a value above Integer.MAX_VALUE fits, unlike the int count
     * limit.
     */
    long getMaxUploadFileSize();

    RecyclerView.Adapter getTransmissionAdapter();

    List<TransmissionBean> getUploadFailedAttachs();

    List<Akeychat.AttachmentInfo> getUploadedAttachs();

    List<TransmissionBean> getUploadedTransmissionBean();

    void handleSomethingAfterUploadFailed(@NonNull TransmissionBean bean);

    /**
     * The success callback gets a non-null String key with the bean; the failure callback gets
     * only the bean.
     */
    void handleSomethingAfterUploadSuccess(@NonNull TransmissionBean bean, @NonNull String key);

    void init();

    boolean isAllowAddAttach();

    boolean isUploading();

    void removeBean(TransmissionBean bean);

    void setMaxUploadCount(int mMaxUploadCount);

    void setMaxUploadFileSize(long mMaxUploadFileSize);

    void startPickFile(String mimeType);

    void updateBean(TransmissionBean bean);

    void uploadAttachment(@NonNull TransmissionBean transmissionBean);
}

