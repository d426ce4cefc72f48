// Stand-in for the marketing SDK's in-app controller: records each call it is asked, in order.
package com.moengage.inapp.internal;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class InAppController {

    private static final InAppController instance = new InAppController();

    /** Whether campaigns are synced and no global delay holds: what y() answers. */
    public boolean ready = true;
    public final List<String> calls = new ArrayList<>();

    public static InAppController getInstance() {
        return instance;
    }

    public boolean y() {
        return ready;
    }

    public void X(boolean pending) {
        calls.add("X(" + pending + ")");
    }

    public void Y(boolean pending) {
        calls.add("Y(" + pending + ")");
    }

    public void g0(Context context) {
        calls.add("g0");
    }

    public void h0(Context context) {
        calls.add("h0");
    }

    public void d0(Context context, String campaignId, String campaignName, Map<String, Object> attributes, int actionId) {
        calls.add("d0(" + campaignId + "," + campaignName + "," + attributes + "," + actionId + ")");
    }

    public void e0(Context context, String campaignId, String campaignName, Map<String, Object> attributes) {
        calls.add("e0(" + campaignId + "," + campaignName + "," + attributes + ")");
    }

    public void f0(Context context, String campaignId, String campaignName, Map<String, Object> attributes) {
        calls.add("f0(" + campaignId + "," + campaignName + "," + attributes + ")");
    }
}
