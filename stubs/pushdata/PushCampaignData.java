// Stand-in for the push-amplification SDK's stored campaign data: no members are read.
package pushdata;

public class PushCampaignData {
}
