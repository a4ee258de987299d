/*
 * Turns attachment strings into TransmissionBean rows, shows them through a
 * ListTransmissionAdapter in the host's RecyclerView, and handles taps on them. Each string is
 * either a JSON object with attachmentUrl, key and attachmentName, or a bare address. An entry in
 * localPaths whose fid matches supplies the path on this device. A tap opens that local file when
 * its path is valid, and otherwise opens the download address in an outside browser.
 */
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

    /**
     * A null list yields an empty adapter; each call builds a new adapter, so earlier rows are
     * dropped.
     */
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
        TransmissionBean bean = new TransmissionBean();
        JSONObject json = null;
        try {
            // Only text that starts with { after trimming is parsed; a parse failure falls back to
            // treating the whole string as the address.
            json = attachment != null && attachment.trim().startsWith("{") ? JSON.parseObject(attachment) : null;
        } catch (Exception ignored) {
            json = null;
        }
        bean.url = json == null ? attachment : json.getString("attachmentUrl");
        bean.fileKey = json == null ? null : json.getString("key");
        bean.name = json == null ? null : json.getString("attachmentName");
        // Without a name, uses the text after the last slash, e.g. a/b/c.pdf gives c.pdf; an
        // address without a slash is kept whole.
        if (TextUtils.isEmpty(bean.name) && bean.url != null) {
            bean.name = bean.url.substring(bean.url.lastIndexOf('/') + 1);
        }
        // The file key, if any, identifies the file, and otherwise the address does; when several
        // localPaths entries match, the last one wins.
        bean.fid = bean.fileKey != null ? bean.fileKey : bean.url;
        if (localPaths != null) {
            for (int i = 0; i < localPaths.size(); i++) {
                JSONObject pathEntry = localPaths.getJSONObject(i);
                if (pathEntry != null && bean.fid != null && bean.fid.equals(pathEntry.getString("fid"))) {
                    bean.localPath = pathEntry.getString("path");
                }
            }
        }
        // Progress 100 marks each row as fully transferred.
        bean.progress = 100;
        return bean;
    }

    private void onFileClick(View v) {
        Object tag = v.getTag();
        if (!(tag instanceof TransmissionBean)) {
            return;
        }
        TransmissionBean bean = (TransmissionBean) tag;
        if (FileUtil.checkPathValid(bean.localPath)) {
            AkeyChatUtils.openFile(iBase.getActivity(), bean.localPath);
        } else if (!TextUtils.isEmpty(bean.url)) {
            AkeyChatUtils.startOutsideWeb(FileUtil.getDownloadUrlByKey(bean.url), iBase.getContext());
        }
    }
}
