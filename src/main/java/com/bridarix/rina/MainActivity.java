/*
 * Flutter host activity that runs card payments and passes deep links to Dart over two method
 * channels. A payment call stores its reply and requests a checkout id through CheckoutIdTask. The
 * checkout activity is then started with request code 242, and a completed result leads to a
 * payment-status request whose resource path is sent to Dart. Cancellation, errors and failed
 * steps answer through the same stored reply. Deep links from the launch or a new intent are kept
 * until Dart reads them once. One progress dialog is reused across the steps.
 */
package com.bridarix.rina;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import channel.Call;
import channel.Channel;

import checkout.CardOptionMode;
import checkout.CheckoutOptions;

import hyperpay.CheckoutIdListener;
import hyperpay.CheckoutIdTask;
import hyperpay.PaymentBrands;
import hyperpay.PaymentStatusListener;
import hyperpay.PaymentStatusTask;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugins.GeneratedPluginRegistrant;

import org.json.JSONException;
import org.json.JSONObject;

import payment.PaymentError;

import transaction.TransactionType;

public class MainActivity extends FlutterActivity implements CheckoutIdListener, PaymentStatusListener {
    
    /**
     * Created lazily by showProgressDialog and reused; dismissProgressDialog only hides it.
     */
    private ProgressDialog progressDialog;
    /**
     * Set on every call to the payment channel, replacing any earlier reply. Checkout results,
     * errors and status callbacks all answer through it.
     */
    private Channel.Reply pendingResult;


    /**
     * Selects LIVE or TEST mode in createCheckoutProvider; overwritten by each payment request.
     */
    private boolean isProduction = false;


    private String checkoutIdUrl;
    private String paymentStatusUrl;
    /**
     * Latest deep link from the launch or a new intent; cleared once Dart reads it.
     */
    private String deeplink;
    private String checkoutResourcePath;
    /**
     * The single brand from the latest request; it becomes the only entry in PaymentBrands.brands.
     */
    private String cardType = "";


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 242 matches the request code used in startCheckoutActivity; results for other requests
        // pass through untouched.
        if (requestCode == 242) {
            // 100 goes on to a status request and returns without replying yet. 101 and 102 break
            // out of the switch and reply "cancelled". Any other code returns without a reply.
            switch (resultCode) {
                case 100:
                    /* Transaction completed. */
                    com.oppwa.mobile.connect.provider.Transaction transaction = data.getParcelableExtra(
                            "com.oppwa.mobile.connect.checkout.dialog.CHECKOUT_RESULT_TRANSACTION");
                    checkoutResourcePath = data.getStringExtra("com.oppwa.mobile.connect.checkout.dialog.CHECKOUT_RESULT_RESOURCE_PATH");
                    // Id and brand are taken from the transaction's payment params, not from the
                    // stored request.
                    String checkoutID = transaction.getPaymentParams().getCheckoutId();
                    String paymentBrand = transaction.getPaymentParams().getPaymentBrand();
                    transaction.getTransactionType();
                    TransactionType transactionType = TransactionType.SYNC;
                    requestPaymentStatus(checkoutID, paymentBrand);
                    return;
                case 101:

                    dismissProgressDialog();
                    break;
                case 102:
                    dismissProgressDialog();
                    PaymentError error = data.getParcelableExtra("com.oppwa.mobile.connect.checkout.dialog.CHECKOUT_RESULT_ERROR");
                    // The dialog shows a fixed text; after the break, Dart still gets "cancelled"
                    // rather than an error.
                    showErrorDialog("An error occurred");
                    break;
                default:
                    return;
            }
            pendingResult.success("cancelled");
        }
    }

    /**
     * Handles the payment channel. It reads orderNumber, both URLs, isProduction and cardType from
     * the JSON under "data", narrows the shared brand list to that brand and asks for a checkout
     * id. Any other method name gets notImplemented.
     */
    private void handlePayment(Call call, Channel.Reply result){
        // Stored before the method check, so even an unknown method replaces the previous reply.
        pendingResult = result;
        if (call.method.equals("payUsingHyperPay")) {
            try{
                // A missing key or wrong type throws JSONException, answered with an error.
                JSONObject obj = new JSONObject(call.argument("data").toString());
                String orderNumber = obj.get("orderNumber").toString();
                checkoutIdUrl = obj.get("checkoutIdUrl").toString();
                paymentStatusUrl = obj.get("paymentStatusUrl").toString();
                isProduction = obj.getBoolean("isProduction");
                cardType = obj.getString("cardType");
                Log.i("*****", orderNumber);

                // clear then add leaves the shared static list holding only this request's brand;
                // for example, a list holding "abc" becomes just "xyz".
                PaymentBrands.brands.clear();
                PaymentBrands.brands.add(cardType);

                // Only the order number and checkout-id URL are needed now; the status URL waits
                // in its field for requestPaymentStatus.
                requestCheckoutId(orderNumber, checkoutIdUrl);
              
            }catch (JSONException e){
                e.printStackTrace();
                pendingResult.error("error", e.getMessage(), null);
            }
        } else {
            pendingResult.notImplemented();
        }
    }

    /**
     * Answers the deep-link channel; any method other than getDeeplink gets notImplemented.
     */
    private void handleGetDeeplink(Call call, Channel.Reply result){
        if (call.method.equals("getDeeplink")) {
            try{
                // A deep link is returned once and then cleared. With none stored, the reply is null.
                if(deeplink != null){
                    result.success(this.deeplink);
                    deeplink  = null;
                } else {
                    result.success(null);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        } else {
            result.notImplemented();
        }
    }

    /**
     * Launches the checkout UI for an id. CheckoutBroadcastReceiver is named as the component for
     * its broadcasts, and a fixed scheme is used for the callback URL.
     */
    private void startCheckoutActivity(String checkoutId) {
        /* Receives callbacks from the checkout. */
        ComponentName componentName = new ComponentName(getPackageName(),
                CheckoutBroadcastReceiver.class.getName());

        /* Set up the Intent and start the checkout activity. */
        Intent intent = createCheckoutProvider(checkoutId, "rinacheckoutui")
                .createIntent(this, componentName);
        // onActivityResult checks for 242 to recognise this checkout's result.
        startActivityForResult(intent, 242);
    }

    private void requestCheckoutId(String orderNumber, String usedUrl) {
        // Nothing here dismisses the dialog; it stays up until a later step in the flow hides it.
        showProgressDialog("Getting the checkout id");
        // This activity is passed as the CheckoutIdListener the task receives.
        new CheckoutIdTask(this).execute(orderNumber, usedUrl);
    }

    /**
     * The second argument is the transaction's payment brand. For example, "abc" is sent as
     * "HyperPay_abc".
     */
    private void requestPaymentStatus(String checkoutId, String cardBrand) {


        Log.i("***** CheckoutId", checkoutId);
        Log.i("***** PaymentBrand", cardBrand);
        cardBrand = "HyperPay_" + cardBrand;
        Log.i("* Hyperpay_PaymentBrand", cardBrand);

        // Dismissing first lets the new text show, because showProgressDialog returns early while
        // a dialog is already visible.
        dismissProgressDialog() ;
        showProgressDialog("Getting Payment Status");
        // The status URL saved by handlePayment is the third argument; this activity is passed as
        // the PaymentStatusListener.
        new PaymentStatusTask(this).execute(checkoutId, cardBrand, paymentStatusUrl);
    }

    /**
     * Registers the generated plugins, then one handler per channel name, both on the engine's
     * binary messenger.
     */
    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        GeneratedPluginRegistrant.registerWith(flutterEngine);
        new Channel(flutterEngine.getDartExecutor().getBinaryMessenger(), "rina.flutter.android.hyperpay")
                .setHandler((call, result) -> {
                    handlePayment(call,result);
                });
        new Channel(flutterEngine.getDartExecutor().getBinaryMessenger(), "rina.flutter.adjust.deeplink")
                .setHandler((call, result) -> {
                    handleGetDeeplink(call, result);
                });
    }

    @Override
    public void onCheckoutReady(String checkoutId) {
        // A null id starts no checkout and is answered like a failed status request.
        if (checkoutId != null) {
            this.startCheckoutActivity(checkoutId);
        } else {
            onPaymentError();
        }

    }

    /**
     * Replies with "error" as code, message and details alike, so Dart cannot tell which step
     * failed.
     */
    @Override
    public void onPaymentError() {
        dismissProgressDialog();
        pendingResult.error("error", "error", "error");

    }

    /**
     * End of a successful flow: the resource path string is the value Dart receives.
     */
    @Override
    public void onPaymentResult(String resourcePath) {
    dismissProgressDialog();
        pendingResult.success(resourcePath);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Uri linkingData = intent.getData();
        // Only a launch intent with data sets the link; a launch without data leaves the field
        // null.
        if(linkingData != null){
            deeplink = linkingData.toString();
            Log.i("**DeepLink - " , linkingData.toString());
            Log.i("**DeepLink Decoded - " , Uri.decode(deeplink));
        }
    }

    @Override
    protected void onNewIntent(Intent intent){
        super.onNewIntent(intent);
        Uri linkingData = intent.getData();
        // A new intent with data overwrites a link Dart has not read yet; one without data keeps
        // the stored link.
        if(linkingData != null){
            deeplink = linkingData.toString();
            Log.i("**DeepLink ONI- " , linkingData.toString());

        }
    }

    protected CheckoutOptions createCheckoutProvider(String id, String scheme) {
        com.oppwa.mobile.connect.provider.Connect.ProviderMode env = isProduction ? com.oppwa.mobile.connect.provider.Connect.ProviderMode.LIVE
                : com.oppwa.mobile.connect.provider.Connect.ProviderMode.TEST;

        Log.i("tag",env.name());

        return new CheckoutOptions(id, PaymentBrands.brands, env).setCardOptionMode(CardOptionMode.FOR_STORED_CARDS).setCallbackUrl(
                scheme + "://callback");
    }

    /**
     * Does nothing until a dialog has been created; after that it hides the same instance, which
     * can be shown again.
     */
    protected void dismissProgressDialog() {
        if (progressDialog == null) {
            return;
        }

        progressDialog.dismiss();
    }

    /**
     * Not cancelable, so only OK closes it; neither the progress dialog nor the stored reply is
     * touched.
     */
    protected void showErrorDialog(String message) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton("OK", null).setCancelable(false).show();
    }

    protected void showProgressDialog(String message) {
        // While a dialog is showing, a new message is ignored; callers that need new text dismiss
        // first.
        if (progressDialog != null && progressDialog.isShowing()) {
            return;
        }

        // Created once and made non-cancelable, so a back press cannot hide it mid-flow.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(false);
        }

        progressDialog.setMessage(message);
        progressDialog.show();
    }
}
