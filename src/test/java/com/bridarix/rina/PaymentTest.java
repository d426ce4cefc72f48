/*
 * Tests the payUsingHyperPay channel method end to end against a local merchant server, with a
 * fresh MainActivity for each test. Each test sends a call through the activity's Flutter engine
 * messenger and collects the replies in a Reply. The activity works on background threads, so the
 * helpers run the main looper in a polling loop. Tests catch the checkout activity the activity
 * starts and feed it the CheckoutScreen's answer as an activity result. tearDown stops the server
 * and resets CheckoutScreen's static answer, so one test's answerWith does not carry into the
 * next.
 */
package com.bridarix.rina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import channel.Call;
import channel.Channel;
import checkout.CheckoutOptions;
import checkout.CheckoutScreen;
import merchant.MerchantServer;

/** payUsingHyperPay from the channel call through the merchant server and the checkout screen to the reply. */
@RunWith(RobolectricTestRunner.class)
public class PaymentTest {

    private MerchantServer server;
    private MainActivity activity;

    /** Records what the Dart side would get back. */
    static class Reply implements Channel.Reply {
        /**
         * Replies in arrival order; the tests compare against one-element lists, so a second reply
         * to the same call would fail them.
         */
        final List<Object> answers = new ArrayList<>();

        @Override public void success(Object result) { answers.add(result); }

        /**
         * Errors are reduced to their code, so a failure shows up as a string such as
         * "error:error".
         */
        @Override public void error(String code, String message, Object details) { answers.add("error:" + code); }

        @Override public void notImplemented() { answers.add("notImplemented"); }
    }

    @Before
    public void setUp() {
        server = MerchantServer.start();
        // setup() drives the activity through create, start and resume, which gives it the Flutter
        // engine that send() reaches.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
        // CheckoutScreen keeps its answer in static state; the cancelled-by-default test relies on
        // this reset.
        CheckoutScreen.reset();
    }

    private Reply send(String method, Object data) {
        Reply reply = new Reply();
        // The channel name must match the one the activity registers; an unregistered name gets
        // notImplemented from the messenger.
        activity.getFlutterEngine().getDartExecutor().getBinaryMessenger().send("rina.flutter.android.hyperpay",
                new Call(method, Collections.singletonMap("data", data)), reply);
        return reply;
    }

    private Reply pay(String orderNumber, String checkoutIdUrl, String paymentStatusUrl) throws Exception {
        // The payment data travels as a JSON string under the "data" key, not as a map.
        JSONObject data = new JSONObject().put("orderNumber", orderNumber).put("isProduction", false)
                .put("cardType", "VISA").put("paymentStatusUrl", paymentStatusUrl);
        // Passing null leaves the key out entirely, which is how the missing-URL case is built.
        if (checkoutIdUrl != null) {
            data.put("checkoutIdUrl", checkoutIdUrl);
        }
        return send("payUsingHyperPay", data.toString());
    }

    /** AsyncTask works on real threads: run the main looper until the condition holds (at most 10 s). */
    private static <T> T await(Supplier<T> poll) throws InterruptedException {
        // 200 rounds of 50 ms give the 10 s limit.
        for (int i = 0; i < 200; i++) {
            // idle runs the tasks posted to the main thread, such as results that background work
            // hands back.
            shadowOf(Looper.getMainLooper()).idle();
            T value = poll.get();
            // Null means "not yet", so a poll must return null until its condition holds; any
            // non-null value ends the wait.
            if (value != null) {
                return value;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    private IntentForResult awaitCheckout() throws InterruptedException {
        IntentForResult started = await(() -> shadowOf(activity).getNextStartedActivityForResult());
        // 242 is the request code the activity uses when it starts the checkout screen.
        assertEquals(242, started.requestCode);
        return started;
    }

    /** The checkout screen answers the started intent. */
    private void finishCheckout(IntentForResult started) {
        Instrumentation.ActivityResult result = CheckoutScreen.answer(started.intent);
        // Delivers the answer as onActivityResult; the idle then runs whatever the activity posts
        // in response.
        shadowOf(activity).receiveResult(started.intent, result.getResultCode(), result.getResultData());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String checkoutId(IntentForResult started) {
        return started.intent.getStringExtra(CheckoutOptions.EXTRA_CHECKOUT_ID);
    }

    private static boolean progressShowing() {
        // Reads the newest dialog, so this assumes the progress dialog was the last one shown.
        return ShadowDialog.getLatestDialog().isShowing();
    }

    @Test
    public void paidOrdersReplyTheServersStatusOfTheirOwnCheckout() throws Exception {
        // One answer is set for both orders of the loop.
        CheckoutScreen.answerWith(100);
        List<String> ids = new ArrayList<>();
        for (String order : new String[] {"ORD1", "ORD2"}) {
            Reply reply = pay(order, server.checkoutIdUrl(), server.paymentStatusUrl());
            IntentForResult started = awaitCheckout();
            String id = checkoutId(started);
            ids.add(id);
            finishCheckout(started);
            await(() -> reply.answers.isEmpty() ? null : reply);
            // The text joins the checkout id and the order number, which shows the status was
            // fetched for this order's own checkout.
            assertEquals(Collections.singletonList("Checkout " + id + " of order " + order + " paid with HyperPay_VISA"),
                    reply.answers);
            assertFalse(progressShowing());
        }
        // Each order gets its own checkout id from the server.
        assertNotEquals(ids.get(0), ids.get(1));
    }

    @Test
    public void cancelledByDefaultAndFailedCheckoutReplyCancelled() throws Exception {
        Reply reply = pay("ORD3", server.checkoutIdUrl(), server.paymentStatusUrl());
        IntentForResult started = awaitCheckout();
        String id = checkoutId(started);
        // the id on the checkout screen is the one the server issued for ORD3
        try (InputStream in = new URL(server.paymentStatusUrl() + "?checkoutId=" + id).openStream()) {
            assertEquals("Checkout " + id + " of order ORD3 not paid", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        finishCheckout(started);
        // No await is needed here: the reply is already present once finishCheckout has idled the
        // looper.
        assertEquals(Collections.singletonList("cancelled"), reply.answers);
        assertFalse(progressShowing());

        // This answer stays in force for the rest of the test, because reset runs only in
        // tearDown.
        CheckoutScreen.answerWith(102);
        Reply failed = pay("ORD4", server.checkoutIdUrl(), server.paymentStatusUrl());
        finishCheckout(awaitCheckout());
        assertEquals(Collections.singletonList("cancelled"), failed.answers);
        // Besides the cancelled reply, this answer also shows an alert with this message.
        assertEquals("An error occurred", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void badInputAndFailedRequestsGiveAnErrorReply() throws Exception {
        Reply noUrl = pay("ORD5", null, server.paymentStatusUrl());
        // A single idle is enough, because the missing URL is rejected before any request or
        // checkout starts.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList("error:error"), noUrl.answers);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        // the server answers 400 to an empty order number: no checkout id
        Reply noId = pay("", server.checkoutIdUrl(), server.paymentStatusUrl());
        // await returns the answers list itself once it is non-empty.
        assertEquals(Collections.singletonList("error:error"), await(() -> noId.answers.isEmpty() ? null : noId.answers));
        assertFalse(progressShowing());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        // another merchant server never issued the checkout id: it answers 404 for its status
        MerchantServer other = MerchantServer.start();
        try {
            CheckoutScreen.answerWith(100);
            // The checkout id comes from one server, but the status is asked of the other.
            Reply reply = pay("ORD6", server.checkoutIdUrl(), other.paymentStatusUrl());
            finishCheckout(awaitCheckout());
            assertNotNull(await(() -> reply.answers.isEmpty() ? null : reply));
            assertEquals(Collections.singletonList("error:error"), reply.answers);
            assertFalse(progressShowing());
        } finally {
            other.stop();
        }
    }

    @Test
    public void otherMethodIsNotImplemented() {
        // Any method other than payUsingHyperPay is answered with notImplemented.
        assertEquals(Collections.singletonList("notImplemented"), send("refund", "{}").answers);
    }
}
