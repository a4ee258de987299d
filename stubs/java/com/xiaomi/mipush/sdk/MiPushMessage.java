// Stand-in for Xiaomi's push SDK message (com.xiaomi.mipush, a push service not on this host).
package com.xiaomi.mipush.sdk;

import java.util.HashMap;
import java.util.Map;

/**
 * Unlike Xiaomi's class, this one has no setters, so content, topic and alias stay null and extra
 * stays empty.
 */
public class MiPushMessage {
    private String content;
    private String topic;
    private String alias;
    private final Map<String, String> extra = new HashMap<>();

    public String getContent() {
        return content;
    }

    public String getTopic() {
        return topic;
    }

    public String getAlias() {
        return alias;
    }

    public Map<String, String> getExtra() {
        return extra;
    }

    @Override
    public String toString() {
        return "MiPushMessage{content=" + content + ", topic=" + topic + ", alias=" + alias + ", extra=" + extra + "}";
    }
}
