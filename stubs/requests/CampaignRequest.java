// Stand-in for the push-amplification SDK's fetch request: no members are read.
package requests;

public class CampaignRequest {
}
