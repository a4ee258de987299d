// Stand-in for Firebase's remote message (com.google.firebase, a service not on this host).
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> data = new HashMap<>();

    public Map<String, String> getData() {
        return data;
    }
}
