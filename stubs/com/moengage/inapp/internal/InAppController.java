// Stand-in for the marketing SDK's in-app controller: records each call it is asked, in order.
package com.moengage.inapp.internal;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One shared instance records each in-app call as text in calls, in the order made. canShowInApp
 * answers from the settable ready flag, and no call shows anything.
 */
public class InAppController {

    private static final InAppController instance = new InAppController();

    /** Whether campaigns are synced and no global delay holds: what canShowInApp() answers. */
    public boolean ready = true;
    public final List<String> calls = new ArrayList<>();

    public static InAppController getInstance() {
        return instance;
    }

    public boolean canShowInApp() {
        return ready;
    }

    public void setSelfHandledPending(boolean pending) {
        calls.add("setSelfHandledPending(" + pending + ")");
    }

    public void setShowInAppPending(boolean pending) {
        calls.add("setShowInAppPending(" + pending + ")");
    }

    public void showInApp(Context context) {
        calls.add("showInApp");
    }

    public void getSelfHandledInApp(Context context) {
        calls.add("getSelfHandledInApp");
    }

    public void selfHandledClicked(Context context, String campaignId, String campaignName, Map<String, Object> attributes, int actionId) {
        calls.add("selfHandledClicked(" + campaignId + "," + campaignName + "," + attributes + "," + actionId + ")");
    }

    public void selfHandledDismissed(Context context, String campaignId, String campaignName, Map<String, Object> attributes) {
        calls.add("selfHandledDismissed(" + campaignId + "," + campaignName + "," + attributes + ")");
    }

    public void selfHandledShown(Context context, String campaignId, String campaignName, Map<String, Object> attributes) {
        calls.add("selfHandledShown(" + campaignId + "," + campaignName + "," + attributes + ")");
    }
}
