/*
 * Gates in-app display requests and self-handled campaign callbacks behind a module-enabled check,
 * then forwards them to a shared controller or event tracker. Each public method reads
 * isInAppEnabled afresh from the repository that SdkStatusHelper returns for the current
 * SdkConfig, and returns early when it is false. Each method also catches every Exception, so a
 * failure is logged and not passed to the caller. Display requests also ask the controller's
 * canShowInApp, and when it is false they set a pending flag on the controller instead of showing
 * anything. One instance is shared through getInstance, and the listener it holds can be replaced
 * at any time.
 */
package app.inapp

import android.content.Context
import campaign.SelfHandledCampaign
import com.moengage.core.SdkConfig
import com.moengage.inapp.internal.InAppController
import events.EventTracker
import helpers.CampaignEventFactory
import helpers.InAppModule
import helpers.SdkStatusHelper
import listeners.InAppCallback
import listeners.InAppListener
import logging.Logger
import tracking.CampaignEventType
import utils.StringUtils

/**
 * The private constructor means instances come only from the companion's getInstance.
 */
class InAppHelper private constructor() {

    private val tag = "InApp_5.2.1_MoEInAppHelper"

    /**
     * Starts as a default InAppListener; getListener returns whichever listener setListener stored
     * last.
     */
    private var listener: InAppListener = InAppListener()

    val campaigns: MutableSet<InAppCallback> = mutableSetOf()

    fun getListener(): InAppListener {
        return listener
    }

    /**
     * Runs the enabled check, then the display gate, then hands off to the controller; the
     * campaign is delivered by the controller, since nothing is returned here.
     */
    fun getSelfHandledInApp(context: Context) {
        try {
            Logger.verbose("$tag getSelfHandledInApp() : Inside getSelfHandledInApp() will try to return in-app if possible.")
            // The repository is looked up on every call, so a change to the enabled flag takes
            // effect on the next request.
            if (!SdkStatusHelper.instance.getRepository(context, SdkConfig.getConfig()).isInAppEnabled()) {
                Logger.verbose("$tag getSelfHandledInApp() : InApp Module is disabled. Cannot show in-app.")
                return
            }

            // On a false result, setSelfHandledPending(true) is called and getSelfHandledInApp is
            // skipped; the request is not served in this call.
            if (!InAppController.getInstance().canShowInApp()) {
                Logger.verbose("$tag getSelfHandledInApp() : Either campaign sync is pending or campaign cannot be shown because of global delay.")
                InAppController.getInstance().setSelfHandledPending(true)
                return
            }
            Logger.verbose("$tag getSelfHandledInApp() : Will try to return self handled in-app.")
            InAppController.getInstance().getSelfHandledInApp(context)
        } catch (e: Exception) {
            Logger.error("$tag getSelfHandledInApp() : ", e)
        }
    }

    /**
     * Same order of checks as getSelfHandledInApp, but it ends in the controller's showInApp.
     */
    fun showInApp(context: Context) {
        try {
            Logger.verbose("$tag showInApp() : Inside showInApp() will try to show in-app if possible.")
            if (!SdkStatusHelper.instance.getRepository(context, SdkConfig.getConfig()).isInAppEnabled()) {
                Logger.verbose("$tag showInApp() : InApp Module is disabled. Cannot show in-app.")
                return
            }

            // Same gate as getSelfHandledInApp, but this path calls setShowInAppPending(true) rather
            // than setSelfHandledPending(true).
            if (!InAppController.getInstance().canShowInApp()) {
                Logger.verbose("$tag showInApp() : Either campaign sync is pending or campaign cannot be shown because of global delay.")
                InAppController.getInstance().setShowInAppPending(true)
                return
            }
            Logger.verbose("$tag showInApp() : Will try to show in-app")
            InAppController.getInstance().showInApp(context)
        } catch (e: Exception) {
            Logger.error("$tag showInApp() : ", e)
        }
    }

    /**
     * Only marks the module as needing a sync; no sync runs inside this call.
     */
    fun syncInApps() {
        InAppModule.getInstance().setSyncRequired(true)
    }

    fun setListener(listener: InAppListener) {
        this.listener = listener
    }

    fun logSelfHandledClicked(context: Context, campaign: SelfHandledCampaign, actionId: Int) {
        try {
            Logger.verbose("$tag selfHandledClicked() : Will log self handled click. $campaign")

            // A campaign with a null payload, or an id that is null or empty, is dropped before
            // the enabled check, so no repository lookup happens for it.
            if (campaign.payload == null || StringUtils.isNullOrEmpty(campaign.campaignId)) {
                Logger.warn("$tag selfHandledClicked() : Ignoring request, Reason - one of the following - Campaign object is null or Campaign is not of type self handled or Campaign is an empty string.")
                return
            }

            if (!SdkStatusHelper.instance.getRepository(context, SdkConfig.getConfig()).isInAppEnabled()) {
                Logger.verbose("$tag selfHandledClicked() : SDK disabled")
                return
            }

            // Id, name and attributes are forwarded with actionId; this method tracks no event
            // itself, unlike logSelfHandledShown.
            InAppController.getInstance().selfHandledClicked(context, campaign.campaignId, campaign.campaignName, campaign.attributes, actionId)

        } catch (e: Exception) {
            Logger.error("$tag selfHandledClicked() : ", e)
        }
    }

    /**
     * Uses the same validation order as logSelfHandledClicked; the dismissal goes only to the
     * controller, with no action id.
     */
    fun logSelfHandledDismissed(context: Context, campaign: SelfHandledCampaign) {
        try {
            Logger.verbose("$tag selfHandledDismissed() : Will log self-handled dismissed. $campaign")

            if (campaign.payload == null || StringUtils.isNullOrEmpty(campaign.campaignId)) {
                Logger.warn("$tag selfHandledDismissed() : Campaign object or Id is null. Ignoring request")
                return
            }

            if (!SdkStatusHelper.instance.getRepository(context, SdkConfig.getConfig()).isInAppEnabled()) {
                Logger.verbose("$tag selfHandledDismissed() : SDK disabled")
                return
            }

            InAppController.getInstance().selfHandledDismissed(context, campaign.campaignId, campaign.campaignName, campaign.attributes)

        } catch (e: Exception) {
            Logger.error("$tag selfHandledDismissed() : ", e)
        }
    }

    /**
     * Unlike the other log methods, this one reports to EventTracker directly and not to the
     * controller.
     */
    fun logSelfHandledPrimaryClicked(context: Context, campaign: SelfHandledCampaign) {
        try {
            Logger.verbose("$tag selfHandledPrimaryClicked() : Will log self handled primary clicked. $campaign")
            // Only the id is checked here, so a campaign whose payload is null still passes.
            if (StringUtils.isNullOrEmpty(campaign.campaignId)) {
                Logger.warn("$tag selfHandledPrimaryClicked() : Ignoring request.")
                return
            }

            if (!SdkStatusHelper.instance.getRepository(context, SdkConfig.getConfig()).isInAppEnabled()) {
                Logger.verbose("$tag selfHandledPrimaryClicked() : SDK disabled")
                return
            }

            // Tracks a CLICKED event built from the campaign id alone; the campaign name and
            // attributes are not included.
            EventTracker.getInstance()
                .track(
                    CampaignEventFactory.create(
                        context,
                        CampaignEventType.CLICKED,
                        campaign.campaignId
                    )
                )
        } catch (e: Exception) {
            Logger.error("$tag selfHandledPrimaryClicked() : ", e)
        }
    }

    /**
     * This is the only log method that both notifies the controller and tracks an event.
     */
    fun logSelfHandledShown(context: Context, campaign: SelfHandledCampaign) {
        try {
            Logger.verbose("$tag selfHandledShown() : Will log self handled shown $campaign")

            if (campaign.payload == null || StringUtils.isNullOrEmpty(campaign.campaignId)) {
                Logger.warn("$tag selfHandledCampaignShown() : Campaign object or Id is null. Ignoring request.")
                return
            }


            if (!SdkStatusHelper.instance.getRepository(context, SdkConfig.getConfig()).isInAppEnabled()) {
                Logger.verbose("$tag selfHandledShown() : SDK disabled")
                return
            }

            // Shown is reported to the controller first, then tracked as SHOWN. If selfHandledShown
            // throws, the SHOWN event is never tracked.
            InAppController.getInstance().selfHandledShown(context, campaign.campaignId, campaign.campaignName, campaign.attributes)
            EventTracker.getInstance()
                .track(CampaignEventFactory.create(context, CampaignEventType.SHOWN, campaign.campaignId))
        } catch (e: Exception) {
            Logger.error("$tag selfHandledShown() : ", e)
        }
    }

    companion object {

        /**
         * Volatile, so a helper stored inside the lock is visible to threads that read instance
         * without taking it.
         */
        @Volatile
        private var instance: InAppHelper? = null

        // Double-checked lazy creation of the shared helper.
        @JvmStatic
        fun getInstance(): InAppHelper {
            // Example: two threads both see null and race to the lock; the first creates and
            // stores the helper, and the second re-reads instance inside the lock and returns that
            // same helper.
            return instance ?: synchronized(InAppHelper::class.java) {
                val helper = instance ?: InAppHelper()
                instance = helper
                helper
            }
        }
    }
}
