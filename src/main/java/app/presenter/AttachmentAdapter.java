package app.presenter;

import android.text.TextUtils;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import adapter.ListTransmissionAdapter;
import ak.im.module.TransmissionBean;
import ak.im.ui.activity.IBaseActivity;
import app.view.RecyclerViewHost;
import contract.AttachmentView;
import im.utils.AkeyChatUtils;
import im.utils.FileUtil;

/**
 * Lists a review's or vote's attachments in the screen's list (read only): a tap opens the file
 * when it is on this device, else its address.
 */
public class AttachmentAdapter extends BasePresenter implements AttachmentView {
    private final RecyclerViewHost host;
    private final IBaseActivity iBase;
    private final int mode;
    private ListTransmissionAdapter adapter;

    /** mode 1: the attachments of a review. */
    public AttachmentAdapter(RecyclerViewHost host, IBaseActivity iBase, int mode) {
        this.host = host;
        this.iBase = iBase;
        this.mode = mode;
    }

    @Override
    public void inflateData(List<String> attachments, JSONArray localPaths) {
        List<TransmissionBean> beans = new ArrayList<>();
        if (attachments != null) {
            for (String a : attachments) {
                beans.add(toBean(a, localPaths));
            }
        }
        adapter = new ListTransmissionAdapter(iBase.getContext(), beans);
        adapter.addFileClickListener(this::onFileClick);
        host.inflateRecyclerView(adapter);
    }

    private static TransmissionBean toBean(String attachment, JSONArray localPaths) {
        TransmissionBean b = new TransmissionBean();
        JSONObject o = null;
        try {
            o = attachment != null && attachment.trim().startsWith("{") ? JSON.parseObject(attachment) : null;
        } catch (Exception ignored) {
            o = null;
        }
        b.url = o == null ? attachment : o.getString("attachmentUrl");
        b.fileKey = o == null ? null : o.getString("key");
        b.name = o == null ? null : o.getString("attachmentName");
        if (TextUtils.isEmpty(b.name) && b.url != null) {
            b.name = b.url.substring(b.url.lastIndexOf('/') + 1);
        }
        b.fid = b.fileKey != null ? b.fileKey : b.url;
        if (localPaths != null) {
            for (int i = 0; i < localPaths.size(); i++) {
                JSONObject p = localPaths.getJSONObject(i);
                if (p != null && b.fid != null && b.fid.equals(p.getString("fid"))) {
                    b.localPath = p.getString("path");
                }
            }
        }
        b.progress = 100;
        return b;
    }

    private void onFileClick(View v) {
        Object tag = v.getTag();
        if (!(tag instanceof TransmissionBean)) {
            return;
        }
        TransmissionBean b = (TransmissionBean) tag;
        if (FileUtil.checkPathValid(b.localPath)) {
            AkeyChatUtils.openFile(iBase.getActivity(), b.localPath);
        } else if (!TextUtils.isEmpty(b.url)) {
            AkeyChatUtils.startOutsideWeb(FileUtil.getDownloadUrlByKey(b.url), iBase.getContext());
        }
    }
}
