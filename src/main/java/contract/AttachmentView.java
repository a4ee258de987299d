package contract;

import com.alibaba.fastjson.JSONArray;

import java.util.List;

/** The attachments of a group's review or vote as a screen shows them. */
public interface AttachmentView {

    /**
     * Shows the attachments (each an AttachmentInfo in JSON, or its address); localPaths holds the
     * files kept on this device ({"fid", "path"}) for some of them.
     */
    void inflateData(List<String> attachments, JSONArray localPaths);
}
