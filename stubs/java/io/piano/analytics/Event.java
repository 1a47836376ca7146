/* Stand-in for the Piano analytics SDK (not served by any registry here): one event. */
package io.piano.analytics;

import java.util.HashMap;
import java.util.Map;

public class Event {
    private final String mName;
    private final Map<String, Object> mData;

    public Event(String name, Map<String, Object> data) {
        mName = name;
        mData = new HashMap<>(data);
    }

    public String getName() {
        return mName;
    }

    public Map<String, Object> getData() {
        return mData;
    }
}
