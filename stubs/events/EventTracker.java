// Stand-in for the marketing SDK's event tracker: records each tracked event, in order.
package events;

import java.util.ArrayList;
import java.util.List;

import helpers.CampaignEventFactory;

public class EventTracker {

    private static final EventTracker instance = new EventTracker();

    public final List<CampaignEventFactory.Event> tracked = new ArrayList<>();

    public static EventTracker getInstance() {
        return instance;
    }

    public void track(CampaignEventFactory.Event event) {
        tracked.add(event);
    }
}
