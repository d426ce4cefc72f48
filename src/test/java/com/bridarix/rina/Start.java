/*
 * Runs the app under Robolectric from a script of steps given in the start.args system property.
 * start builds the launch intent, prints how the Application set things up, and launches
 * MainActivity. It then runs each step in order. call builds a Call from the step's words and
 * sends it through the engine's messenger. settle then drives the main looper, prints every
 * activity started, and answers checkout requests until a reply arrives or time runs out. The
 * merchant server is stopped in finally even when a step throws.
 */
package com.bridarix.rina;

import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import channel.Call;
import channel.Channel;

import checkout.CheckoutScreen;

import java.util.HashMap;
import java.util.Map;

import merchant.MerchantServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import setup.InitializationHandler;

/**
 * The app's start, with Robolectric as the host (not a test): `mvn -q test -Pstart -Dstart.args="STEPS"`.
 * Robolectric creates the Application from the manifest and launches MainActivity; then the steps play the Dart side.
 * Steps are separated by ';':
 *   link URI                        launch with ACTION_VIEW and this URI (first step only)
 *   server                          start the merchant server stand-in; $checkoutIdUrl and $paymentStatusUrl then
 *                                   stand for its URLs in later steps
 *   call CHANNEL METHOD [k=v ...]   a method-channel call; prints its reply, or that none came
 *   intent URI                      a new intent carrying the link
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    private MainActivity activity;
    private MerchantServer server;

    @Test
    public void start() throws Exception {
        // An empty property splits into a single empty step, so steps[0] always exists; empty
        // steps are skipped below.
        String[] steps = System.getProperty("start.args", "").split(";");
        int first = 0;
        Intent launch = new Intent(Intent.ACTION_MAIN);
        if (steps[0].trim().startsWith("link ")) {
            // substring(5) drops the "link " prefix, leaving the URI.
            launch = new Intent(Intent.ACTION_VIEW, Uri.parse(steps[0].trim().substring(5).trim()));
            first = 1;
        }
        System.out.println("application: " + RuntimeEnvironment.getApplication().getClass().getName());
        // Read after Robolectric has created the Application but before the activity is built, so
        // this shows what the Application's start set.
        System.out.println("marketing SDK initialised with: " + InitializationHandler.instance);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        activity = controller.get();
        System.out.println("launched: " + launch);
        try {
            for (int i = first; i < steps.length; i++) {
                String step = steps[i].trim();
                if (step.isEmpty()) {
                    continue;
                }
                System.out.println("> " + step);
                // Words are split on whitespace, so no argument value can contain a space.
                String[] words = step.split("\\s+");
                if (words[0].equals("server")) {
                    server = MerchantServer.start();
                    System.out.println("merchant server: " + server.checkoutIdUrl() + " " + server.paymentStatusUrl());
                } else if (words[0].equals("intent")) {
                    controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(words[1])));
                    // With a null reply, settle always waits the full 200 ms before returning.
                    settle(null, 200);
                } else if (words[0].equals("call")) {
                    call(words);
                } else {
                    System.out.println("unknown step: " + step);
                }
            }
        } finally {
            if (server != null) {
                server.stop();
            }
        }
    }

    private void call(String[] words) throws InterruptedException {
        Map<String, Object> arguments = new HashMap<>();
        // words[0] is "call", [1] the channel and [2] the method, so arguments start at index 3;
        // for example "call ch pay a=1" gives {a=1}.
        for (int i = 3; i < words.length; i++) {
            // The value is everything after the first '=', so "a=b=c" gives key a and value b=c;
            // each argument needs an '=' for the key at the put below.
            String value = words[i].substring(words[i].indexOf('=') + 1);
            // The placeholders are only replaced after a server step; before that they pass
            // through as literal text.
            if (server != null) {
                value = value.replace("$checkoutIdUrl", server.checkoutIdUrl())
                        .replace("$paymentStatusUrl", server.paymentStatusUrl());
            }
            arguments.put(words[i].substring(0, words[i].indexOf('=')), value);
        }
        // A one-element array lets the anonymous Reply store the answer where call can read it.
        String[] reply = new String[1];
        activity.getFlutterEngine().getDartExecutor().getBinaryMessenger().send(words[1], new Call(words[2], arguments), new Channel.Reply() {
            @Override
            public void success(Object result) {
                reply[0] = "success: " + result;
            }

            @Override
            public void error(String code, String message, Object details) {
                reply[0] = "error: " + code + ", " + message + ", " + details;
            }

            @Override
            public void notImplemented() {
                reply[0] = "not implemented";
            }
        });
        // Waits up to 5 s for the reply.
        settle(reply, 5000);
        System.out.println(reply[0] == null ? "no reply" : reply[0]);
    }

    /** Runs the main looper until a reply came or the time is up; reports and answers the activities started. */
    private void settle(String[] reply, long millis) throws InterruptedException {
        // The do-while makes at least one pass, even with no time left.
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            ShadowActivity.IntentForResult started;
            // Drains every activity started since the last pass, not just one.
            while ((started = shadowOf(activity).getNextStartedActivityForResult()) != null) {
                System.out.println("started activity: " + started.intent + " (request " + started.requestCode + ")");
                if (started.intent.getExtras() != null) {
                    for (String key : started.intent.getExtras().keySet()) {
                        System.out.println("  " + key + " = " + started.intent.getExtras().get(key));
                    }
                }
                // Only checkout requests (242) get an answer; other started activities are just
                // printed.
                if (started.requestCode == 242) {
                    Instrumentation.ActivityResult result = CheckoutScreen.answer(started.intent);
                    System.out.println("checkout screen answers " + result.getResultCode());
                    shadowOf(activity).receiveResult(started.intent, result.getResultCode(), result.getResultData());
                }
            }
            Thread.sleep(20);
        } while ((reply == null || reply[0] == null) && System.currentTimeMillis() < end);
        // A last idle runs whatever the final pass left posted.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
