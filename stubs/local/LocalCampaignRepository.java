// Stand-in for the push-amplification SDK's local campaign store, handed in by the SDK.
package local;

import meta.PushAmpMeta;
import pushdata.PushCampaignData;
import sync.SyncState;

public interface LocalCampaignRepository {

    PushAmpMeta getMeta();

    void clear();

    PushCampaignData getCampaignData();

    boolean isFetchInProgress();

    long getLastSyncTime();

    SyncState getSyncState();

    long getLastFetchTime();

    void setLastFetchTime(long value);
}
