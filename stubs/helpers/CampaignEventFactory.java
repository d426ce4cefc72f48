// Stand-in for the marketing SDK's campaign event factory: an event of a type for a campaign id.
package helpers;

import android.content.Context;

import tracking.CampaignEventType;

public class CampaignEventFactory {

    public static Event create(Context context, CampaignEventType type, String campaignId) {
        return new Event(type, campaignId);
    }

    public static class Event {
        public final CampaignEventType type;
        public final String campaignId;

        Event(CampaignEventType type, String campaignId) {
            this.type = type;
            this.campaignId = campaignId;
        }

        @Override
        public String toString() {
            return type + ":" + campaignId;
        }
    }
}
