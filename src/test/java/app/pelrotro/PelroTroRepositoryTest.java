/*
 * Tests that PelroTroRepository.fetchCampaigns asks the remote side only when the local store
 * reports sync enabled and no fetch in progress, and that it moves the last fetch time only after
 * a successful result. Local is an in-memory store whose flags and time the tests set and read
 * directly. Its time starts at 5, so an unchanged value is easy to detect. The repository helper
 * wraps each remote lambda to count calls, so a test can show a refused fetch never reached the
 * remote side.
 */
package app.pelrotro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.moengage.core.SdkConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import local.LocalCampaignRepository;
import meta.PushAmpMeta;
import pushdata.PushCampaignData;
import remote.RemoteCampaignRepository;
import requests.CampaignRequest;
import requests.CampaignResult;
import sync.SyncState;

@RunWith(RobolectricTestRunner.class)
public class PelroTroRepositoryTest {

    /** The SDK's local store, as a test keeps it. */
    static class Local implements LocalCampaignRepository {
        boolean syncEnabled = true;
        boolean inProgress;
        long lastFetchTime = 5;

        public PushAmpMeta getMeta() { return new PushAmpMeta(syncEnabled); }
        public void clear() { }
        public PushCampaignData getCampaignData() { return new PushCampaignData(); }
        public boolean isFetchInProgress() { return inProgress; }
        public long getLastSyncTime() { return 0; }
        public SyncState getSyncState() { return new SyncState(true, true); }
        public long getLastFetchTime() { return lastFetchTime; }
        public void setLastFetchTime(long value) { lastFetchTime = value; }
    }

    private final Local local = new Local();
    private int remoteCalls;

    private PelroTroRepository repository(RemoteCampaignRepository remote) {
        // Each remote call increments remoteCalls before delegating, so a skipped call can be told
        // apart from one that failed.
        return new PelroTroRepository(local, request -> {
            remoteCalls++;
            return remote.fetchRemoteCampaigns(request);
        }, SdkConfig.getConfig());
    }

    @Test
    public void successfulFetchSetsTheLastFetchTime() {
        // The new time only has to be no earlier than the moment before the call, which avoids
        // depending on the exact clock.
        long before = System.currentTimeMillis();
        CampaignResult result = repository(r -> new CampaignResult(true)).fetchCampaigns(new CampaignRequest());
        assertTrue(result.success);
        assertTrue(local.lastFetchTime >= before);
    }

    @Test
    public void failedOrThrowingFetchKeepsTheTime() {
        // A false result and a thrown exception both give an unsuccessful result without the
        // exception escaping; both reached the remote side, yet the time stays 5.
        assertFalse(repository(r -> new CampaignResult(false)).fetchCampaigns(new CampaignRequest()).success);
        assertFalse(repository(r -> {
            throw new IllegalStateException("offline");
        }).fetchCampaigns(new CampaignRequest()).success);
        assertEquals(5, local.lastFetchTime);
        assertEquals(2, remoteCalls);
    }

    @Test
    public void fetchInProgressOrSyncDisabledFailsWithoutRemoteCall() {
        // Either guard alone makes the fetch fail before the remote lambda is called, so
        // remoteCalls stays 0.
        local.inProgress = true;
        assertFalse(repository(r -> new CampaignResult(true)).fetchCampaigns(new CampaignRequest()).success);
        local.inProgress = false;
        local.syncEnabled = false;
        assertFalse(repository(r -> new CampaignResult(true)).fetchCampaigns(new CampaignRequest()).success);
        assertEquals(0, remoteCalls);
        assertEquals(5, local.lastFetchTime);
    }
}
