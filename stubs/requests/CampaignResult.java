// Stand-in for the push-amplification SDK's fetch result: whether the fetch succeeded.
package requests;

public class CampaignResult {

    public final boolean success;

    public CampaignResult(boolean success) {
        this.success = success;
    }
}
