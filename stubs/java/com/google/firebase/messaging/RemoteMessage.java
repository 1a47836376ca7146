/* Stand-in for Firebase messaging (it needs Google's servers and a device): a push message and
 * its data. */
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> mData;

    public RemoteMessage(Map<String, String> data) {
        mData = new HashMap<>(data);
    }

    public Map<String, String> getData() {
        return mData;
    }
}
