// Stand-in for the marketing SDK's campaign event types.
package tracking;

public enum CampaignEventType {
    CLICKED,
    SHOWN
}
