// Stand-in for the push-amplification SDK's network campaign source, handed in by the SDK.
package remote;

import requests.CampaignRequest;
import requests.CampaignResult;

public interface RemoteCampaignRepository {

    CampaignResult fetchRemoteCampaigns(CampaignRequest request);
}
