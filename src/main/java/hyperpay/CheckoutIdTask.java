package hyperpay;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.net.URLEncoder;

/**
 * Asks the merchant server for a checkout id: GET url?orderNumber=..., the first line of the
 * answer is the id. Any failure gives null.
 */
public class CheckoutIdTask extends AsyncTask<String, Void, String> {

    private final CheckoutIdListener listener;

    public CheckoutIdTask(CheckoutIdListener listener) {
        this.listener = listener;
    }

    @Override
    protected String doInBackground(String... params) {
        String orderNumber = params[0];
        String url = params[1];
        try {
            String body = PaymentStatusTask.get(url, "orderNumber=" + URLEncoder.encode(orderNumber, "UTF-8"));
            return body == null ? null : body.split("\r?\n", 2)[0].trim();
        } catch (IOException e) {
            Log.e("CheckoutIdTask", "checkout id request failed", e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(String checkoutId) {
        listener.onCheckoutReady(checkoutId);
    }
}
