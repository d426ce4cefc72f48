/*
 * Fetches a payment's status from the merchant server off the main thread and reports it to a
 * listener. doInBackground builds the query from checkout id and brand and calls get, which
 * returns the response body or null; onPostExecute then calls onPaymentError for null and
 * onPaymentResult otherwise. CheckoutIdTask also calls get.
 */
package hyperpay;

import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Asks the merchant server for the status of a payment:
 * GET url?checkoutId=...&amp;paymentBrand=..., the answer's text is the result. Any failure gives null.
 */
public class PaymentStatusTask extends AsyncTask<String, Void, String> {

    private final PaymentStatusListener listener;

    public PaymentStatusTask(PaymentStatusListener listener) {
        this.listener = listener;
    }

    @Override
    protected String doInBackground(String... params) {
        String checkoutId = params[0];
        String paymentBrand = params[1];
        String url = params[2];
        try {
            return get(url, "checkoutId=" + URLEncoder.encode(checkoutId, "UTF-8")
                    + "&paymentBrand=" + URLEncoder.encode(paymentBrand, "UTF-8"));
        } catch (IOException e) {
            Log.e("PaymentStatusTask", "payment status request failed", e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(String result) {
        if (result == null) {
            listener.onPaymentError();
        } else {
            listener.onPaymentResult(result);
        }
    }

    /**
     * GET with the query appended to url. The answer's text, or null unless the status is 200.
     */
    static String get(String url, String query) throws IOException {
        // Uses '&' when the url already carries a query and '?' otherwise; a url ending in "?x=1"
        // given "checkoutId=abc" becomes "...?x=1&checkoutId=abc".
        URL target = new URL(url + (url.contains("?") ? "&" : "?") + query);
        HttpURLConnection connection = (HttpURLConnection) target.openConnection();
        try {
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // Any other status, including other 2xx codes, yields null rather than an exception.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.e("PaymentStatusTask", "HTTP " + connection.getResponseCode() + " from " + url);
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
                // Bytes are gathered first and decoded once, so a UTF-8 character split across two
                // 4096-byte reads stays whole.
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            }
        } finally {
            // Runs on every path, including the early null return and a thrown IOException.
            connection.disconnect();
        }
    }
}
