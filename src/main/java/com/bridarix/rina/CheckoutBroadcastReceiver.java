/*
 * Receiver for the checkout dialog's before-submit broadcast. It reads the checkout id and sender
 * component, then starts that sender again with the same id and the transaction marked as not
 * aborted. Intents with any other action are ignored.
 */
package com.bridarix.rina;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class CheckoutBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("com.oppwa.mobile.connect.checkout.dialog.action.ACTION_ON_BEFORE_SUBMIT".equals(intent.getAction())) {
            intent.getStringExtra("com.oppwa.mobile.connect.checkout.dialog.EXTRA_PAYMENT_BRAND");
            String checkoutId = intent.getStringExtra(
                    "com.oppwa.mobile.connect.checkout.dialog.EXTRA_CHECKOUT_ID");
            ComponentName senderComponentName = intent.getParcelableExtra(
                    "com.oppwa.mobile.connect.checkout.dialog.EXTRA_SENDER_COMPONENT_NAME");

            Intent response = new Intent("com.oppwa.mobile.connect.checkout.dialog.action.ACTION_ON_BEFORE_SUBMIT");
            // Component and package both come from the sender extra, so the reply is aimed at
            // exactly the activity that sent the broadcast.
            response.setComponent(senderComponentName);
            response.setPackage(senderComponentName.getPackageName());
            // NEW_TASK is required because startActivity is called from a receiver's Context
            // rather than from an Activity.
            response.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            response.putExtra("com.oppwa.mobile.connect.checkout.dialog.EXTRA_CHECKOUT_ID", checkoutId);
            // false marks the transaction as not aborted, and the checkout id goes back unchanged.
            response.putExtra("com.oppwa.mobile.connect.checkout.dialog.EXTRA_TRANSACTION_ABORTED", false);

            context.startActivity(response);
        }
    }

}
