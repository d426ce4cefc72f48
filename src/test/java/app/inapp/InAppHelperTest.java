/*
 * Checks InAppHelper's gating. With the in-app module enabled and the controller ready, show and
 * self-handled requests reach the controller; when it is not ready they only set pending flags;
 * when the module is disabled, nothing reaches the controller or the event tracker. The controller
 * and tracker record calls as strings, and reset clears them and restores the enabled, ready,
 * unsynced state before each test, because these singletons outlive a single test. The campaign
 * log methods are checked for argument forwarding, for the shown event being tracked, and for
 * dropping campaigns without a payload or id.
 */
package app.inapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.moengage.inapp.internal.InAppController;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import campaign.SelfHandledCampaign;
import events.EventTracker;
import helpers.InAppModule;
import helpers.SdkStatusHelper;

@RunWith(RobolectricTestRunner.class)
public class InAppHelperTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final InAppHelper helper = InAppHelper.getInstance();
    private final InAppController controller = InAppController.getInstance();
    private final SelfHandledCampaign campaign =
            new SelfHandledCampaign("c1", "Promo", Collections.singletonMap("k", "v"), "{}");

    @Before
    public void reset() {
        controller.calls.clear();
        controller.ready = true;
        SdkStatusHelper.instance.repository.inAppEnabled = true;
        EventTracker.getInstance().tracked.clear();
        InAppModule.getInstance().syncRequired = false;
    }

    private String tracked() {
        return EventTracker.getInstance().tracked.toString();
    }

    @Test
    public void showAndSelfHandledTakeTheReadyPath() {
        helper.showInApp(context);
        helper.getSelfHandledInApp(context);
        // The ready path calls controller methods of the same names, in call order.
        assertEquals(Arrays.asList("showInApp", "getSelfHandledInApp"), controller.calls);
    }

    @Test
    public void notReadyMarksPendingWithoutShowing() {
        controller.ready = false;
        helper.showInApp(context);
        helper.getSelfHandledInApp(context);
        // When not ready, each request becomes a pending flag set to true instead of a show.
        assertEquals(Arrays.asList("setShowInAppPending(true)", "setSelfHandledPending(true)"), controller.calls);
    }

    @Test
    public void disabledModuleDoesNothing() {
        SdkStatusHelper.instance.repository.inAppEnabled = false;
        helper.showInApp(context);
        helper.getSelfHandledInApp(context);
        // The log methods fall under the same disabled check, so neither controller calls nor
        // tracked events may appear.
        helper.logSelfHandledClicked(context, campaign, 3);
        helper.logSelfHandledShown(context, campaign);
        helper.logSelfHandledPrimaryClicked(context, campaign);
        assertTrue(controller.calls.isEmpty());
        assertEquals("[]", tracked());
    }

    @Test
    public void logsReachTheControllerAndShownIsTracked() {
        helper.logSelfHandledClicked(context, campaign, 3);
        helper.logSelfHandledDismissed(context, campaign);
        helper.logSelfHandledShown(context, campaign);
        // Clicked forwards the campaign id, name, payload map and the index 3; only shown also
        // adds a tracked SHOWN event.
        assertEquals(Arrays.asList("selfHandledClicked(c1,Promo,{k=v},3)", "selfHandledDismissed(c1,Promo,{k=v})",
                "selfHandledShown(c1,Promo,{k=v})"),
                controller.calls);
        assertEquals("[SHOWN:c1]", tracked());
    }

    @Test
    public void campaignWithoutPayloadOrIdIsIgnoredButPrimaryClickChecksOnlyTheId() {
        // c2 lacks a payload and the second campaign has an empty id; the three log calls ignore
        // both, while primary click needs only an id, so c2 tracks CLICKED and the empty-id one
        // tracks nothing.
        List<SelfHandledCampaign> bad = Arrays.asList(
                new SelfHandledCampaign("c2", "P", null, null), new SelfHandledCampaign("", "P", null, "{}"));
        for (SelfHandledCampaign c : bad) {
            helper.logSelfHandledClicked(context, c, 1);
            helper.logSelfHandledDismissed(context, c);
            helper.logSelfHandledShown(context, c);
            helper.logSelfHandledPrimaryClicked(context, c);
        }
        assertTrue(controller.calls.isEmpty());
        assertEquals("[CLICKED:c2]", tracked());
    }

    @Test
    public void syncInAppsSetsTheModuleFlag() {
        helper.syncInApps();
        // syncInApps only sets the module's sync flag, which reset clears beforehand.
        assertTrue(InAppModule.getInstance().syncRequired);
    }
}
