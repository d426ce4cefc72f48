/*
 * Serves local campaign state and remote fetches by delegating each interface method to the
 * matching injected repository. On top of that it adds fetchCampaigns, which runs a remote fetch
 * only when canFetchCampaigns allows it and records the fetch time after a success.
 */
package app.pelrotro

import com.moengage.core.SdkConfig
import local.LocalCampaignRepository
import logging.Logger
import meta.PushAmpMeta
import pushdata.PushCampaignData
import remote.RemoteCampaignRepository
import requests.CampaignRequest
import requests.CampaignResult
import sync.SyncState
import utils.StringUtils

internal class PelroTroRepository(
    private val localRepository: LocalCampaignRepository,
    private val remoteRepository: RemoteCampaignRepository,
    private val config: SdkConfig
) : LocalCampaignRepository, RemoteCampaignRepository {

    private val tag = "PelroTro_3.2.00_PelroTroRepository"

    override fun getMeta(): PushAmpMeta {
        return localRepository.getMeta()
    }

    override fun clear() {
        localRepository.clear()
    }

    override fun getCampaignData(): PushCampaignData {
        return localRepository.getCampaignData()
    }

    override fun isFetchInProgress(): Boolean {
        return localRepository.isFetchInProgress()
    }

    override fun getLastSyncTime(): Long {
        return localRepository.getLastSyncTime()
    }

    override fun getSyncState(): SyncState {
        return localRepository.getSyncState()
    }

    override fun getLastFetchTime(): Long {
        return localRepository.getLastFetchTime()
    }

    override fun setLastFetchTime(value: Long) {
        localRepository.setLastFetchTime(value)
    }

    override fun fetchRemoteCampaigns(request: CampaignRequest): CampaignResult {
        return remoteRepository.fetchRemoteCampaigns(request)
    }

    /**
     * Returns CampaignResult(false) without a remote call when the gate is closed or when any
     * exception is thrown; otherwise it returns the remote result unchanged.
     */
    fun fetchCampaigns(request: CampaignRequest): CampaignResult {
        try {
            if (!canFetchCampaigns()) {
                return CampaignResult(false)
            }

            // The time is stamped only on success, so a failed fetch leaves getLastFetchTime at
            // its previous value.
            return fetchRemoteCampaigns(request).also {
                if (it.success) {
                    setLastFetchTime(StringUtils.currentTimeMillis())
                }
            }

        } catch (e: Exception) {
            Logger.error("$tag fetchCampaigns() : ", e)
        }
        // Reached only after an exception, since both other paths return inside the try block.
        return CampaignResult(false)
    }

    /**
     * All four conditions must hold. For example, sync enabled and both state flags on, with a
     * fetch already in progress, gives false and blocks an overlapping fetch.
     */
    fun canFetchCampaigns(): Boolean {
        return (getMeta().isSyncEnabled()
                && getSyncState().isAppEnabled()
                && getSyncState().isPelroTroEnabled()
                && !isFetchInProgress())
    }
}
