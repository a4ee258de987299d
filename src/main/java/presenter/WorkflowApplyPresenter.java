package presenter;

import ak.im.module.BaseField;
import ak.im.module.BaseWorkflow;
import ak.im.module.TransmissionBean;
import adapter.UserFiledAdapter;
import android.net.Uri;
import app.contract.IAttachUploadPresenter;
import io.reactivex.Observable;

import java.util.ArrayList;

/**
 * The form of a new approval (WorkflowApplyActivity): builds it for a workflow, checks and submits
 * it, and keeps what its pickers (users, files, signature areas) hand back.
 */
public interface WorkflowApplyPresenter {
    BaseWorkflow getCurrentWorkflow();

    /** Builds the form of the workflow with this id; the screen closes when there is none. */
    void initializeViewByType(String workflowId);

    /** Checks the form and submits it approved in this order ("sequence", "parallel", "serial"). */
    void submitWorkflow(String approveType);

    boolean checkIsInputSmt();

    /** The user list that the users picked next go into. */
    void prepareForSelectUsers(UserFiledAdapter adapter, BaseField field);

    void handleSelectedUsers(ArrayList<String> names);

    void updateCurrentUploadPresenter(IAttachUploadPresenter presenter);

    IAttachUploadPresenter currentUploadPresenter();

    Observable<String> transferUriToPath(Uri uri);

    boolean checkIsPDFFile(String path);

    void startPreviewPDFWithKingGrid(TransmissionBean bean);

    /** Signature areas an approver was given on the document (JSON, by approver name). */
    void handlePickedAreaData(String data);

    void removeSignatureAreaForUser(String name);
}
