/*
 * Starts the app under Robolectric and checks three start-up paths. The application class must
 * configure the marketing SDK's initialization builder with the app id, notification icons,
 * colour, tone and flags, and mark the integration as coming from the framework plugin.
 * MainActivity answers getDeeplink on its method channel with the launch link once, then null, and
 * a later new intent replaces the link, so only the latest one is returned.
 * CheckoutBroadcastReceiver turns the before-submit broadcast into an activity start aimed back at
 * the sending component, and ignores other actions.
 */
package com.bridarix.rina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;

import channel.Call;
import channel.Channel;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import setup.InitializationHandler;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    private static final String DEEPLINK = "rina.flutter.adjust.deeplink";
    private static final String ACTION = "com.oppwa.mobile.connect.checkout.dialog.action.ACTION_ON_BEFORE_SUBMIT";
    /**
     * Prefix for the extra keys; each extra name is this prefix plus its own suffix.
     */
    private static final String EXTRA = "com.oppwa.mobile.connect.checkout.dialog.";

    /** Records every answer a channel call gets. */
    static class Replies implements Channel.Reply {
        /**
         * Each answer is kept in order as text, so a test can assert the exact sequence of
         * replies.
         */
        final List<String> got = new ArrayList<>();

        @Override
        public void success(Object result) {
            got.add("success " + result);
        }

        @Override
        public void error(String code, String message, Object details) {
            got.add("error " + code);
        }

        @Override
        public void notImplemented() {
            got.add("notImplemented");
        }
    }

    @Test
    public void applicationStartInitialisesTheMarketingSdk() {
        // Robolectric creates the project's Application subclass before the test runs, so its
        // start-up has already filled InitializationHandler.instance.
        assertTrue(RuntimeEnvironment.getApplication() instanceof Application);
        InitializationHandler sdk = InitializationHandler.instance;
        assertEquals("YOUR_MOENGAGE_APP_ID", sdk.builder.appId);
        assertEquals(R.drawable.rina_noti_icon, sdk.builder.notificationConfig.smallIcon);
        assertEquals(R.drawable.rina_noti_icon, sdk.builder.notificationConfig.largeIcon);
        assertEquals(R.color.colorAccent, sdk.builder.notificationConfig.color);
        assertEquals("sound", sdk.builder.notificationConfig.tone);
        // All three notification flags must be true.
        assertTrue(sdk.builder.notificationConfig.flags[0] && sdk.builder.notificationConfig.flags[1]
                && sdk.builder.notificationConfig.flags[2]);
        assertEquals("flutter", sdk.integrationMeta.framework);
        assertEquals("4.2.0", sdk.integrationMeta.version);
        assertTrue(sdk.isFromFlutterPlugin);
    }

    @Test
    public void deepLinkIsAnsweredOnceAndReplacedByANewIntent() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("rina://promo?id=7"))).setup();
        channel.Messenger messenger = controller.get().getFlutterEngine().getDartExecutor().getBinaryMessenger();
        Replies replies = new Replies();
        // The same call twice: the first answer is the launch link and the second is null, so the
        // link is handed out once.
        messenger.send(DEEPLINK, new Call("getDeeplink", null), replies);
        messenger.send(DEEPLINK, new Call("getDeeplink", null), replies);
        assertEquals(List.of("success rina://promo?id=7", "success null"), replies.got);

        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("rina://a")));
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("rina://b")));
        messenger.send(DEEPLINK, new Call("getDeeplink", null), replies);
        messenger.send(DEEPLINK, new Call("other", null), replies);
        assertEquals(List.of("success rina://promo?id=7", "success null", "success rina://b", "notImplemented"),
                replies.got);
    }

    @Test
    public void beforeSubmitBroadcastStartsTheReplyAtTheSender() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        ComponentName sender = new ComponentName("com.oppwa.demo", "com.oppwa.demo.CheckoutActivity");
        // The broadcast carries the checkout id and the sender component that the reply must
        // target.
        Intent broadcast = new Intent(ACTION).putExtra(EXTRA + "EXTRA_CHECKOUT_ID", "CK42")
                .putExtra(EXTRA + "EXTRA_SENDER_COMPONENT_NAME", sender);
        new CheckoutBroadcastReceiver().onReceive(app, broadcast);

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(ACTION, started.getAction());
        assertEquals(sender, started.getComponent());
        assertEquals("com.oppwa.demo", started.getPackage());
        // The mask checks that the new-task flag is set among any others; an activity started from
        // a receiver's context needs it.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        assertEquals("CK42", started.getStringExtra(EXTRA + "EXTRA_CHECKOUT_ID"));
        // The aborted extra must be present and false, since a missing extra would return the
        // default true and fail.
        assertFalse(started.getBooleanExtra(EXTRA + "EXTRA_TRANSACTION_ABORTED", true));

        // The same extras under another action must start nothing.
        new CheckoutBroadcastReceiver().onReceive(app, new Intent("other").putExtras(broadcast));
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
