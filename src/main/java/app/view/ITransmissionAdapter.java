package app.view;

import ak.im.module.TransmissionBean;
import app.contract.IAttachUploadPresenter;

import android.view.View;

import java.util.List;

/**
 * The list of a form's attachments being uploaded, as its upload presenter keeps it.
 */
public interface ITransmissionAdapter {
    void addOneItem(TransmissionBean bean);

    void removeOneItem(TransmissionBean bean);

    void updateProgress(TransmissionBean bean);

    boolean isAttachInList(String localPath);

    List<TransmissionBean> getList();

    /**
     * The number of attachments, without the "add" cell.
     */
    int getRealCount();

    void addRemoveClickListener(View.OnClickListener listener);

    void addAddFileClickListener(View.OnClickListener listener);

    void addFileClickListener(View.OnClickListener listener);

    IAttachUploadPresenter returnUploadPresenter();
}
