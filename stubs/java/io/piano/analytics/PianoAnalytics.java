/* Stand-in for the Piano analytics SDK (not served by any registry here): the tracker. It keeps
 * the events it is sent, in order, instead of sending them to the analytics servers. */
package io.piano.analytics;

import java.util.ArrayList;
import java.util.List;

public class PianoAnalytics {
    private final List<Event> mSentEvents = new ArrayList<>();

    public synchronized void sendEvent(Event event) {
        mSentEvents.add(event);
    }

    public synchronized List<Event> getSentEvents() {
        return new ArrayList<>(mSentEvents);
    }
}
