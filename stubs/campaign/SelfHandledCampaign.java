// Stand-in for the marketing SDK's self-handled in-app campaign: id, name, attributes and the payload text.
package campaign;

import java.util.Map;

public class SelfHandledCampaign {

    public final String campaignId;
    public final String campaignName;
    public final Map<String, Object> attributes;
    public final String payload;

    public SelfHandledCampaign(String campaignId, String campaignName, Map<String, Object> attributes, String payload) {
        this.campaignId = campaignId;
        this.campaignName = campaignName;
        this.attributes = attributes;
        this.payload = payload;
    }

    @Override
    public String toString() {
        return "SelfHandledCampaign{" + campaignId + ", " + campaignName + ", " + attributes + ", " + payload + "}";
    }
}
