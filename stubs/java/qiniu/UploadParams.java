// Stand-in for the Qiniu upload SDK's extra parameters (the Qiniu SDK is not served): form fields sent beside the file.
package qiniu;

import java.util.Map;

public class UploadParams {
    public Map<String, String> params;
}
