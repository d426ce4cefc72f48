// Stand-in for the checkout SDK's checkout screen (not rebuilt): gives the result it would send back for a checkout intent; cancelled unless a test's own call sets otherwise.
package checkout;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;

import com.oppwa.mobile.connect.provider.Transaction;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import payment.PaymentError;

public final class CheckoutScreen {

    public static final int RESULT_COMPLETE = 100;
    public static final int RESULT_CANCELED = 101;
    public static final int RESULT_ERROR = 102;

    static final String RESULT_TRANSACTION = "com.oppwa.mobile.connect.checkout.dialog.CHECKOUT_RESULT_TRANSACTION";
    static final String RESULT_RESOURCE_PATH = "com.oppwa.mobile.connect.checkout.dialog.CHECKOUT_RESULT_RESOURCE_PATH";
    static final String RESULT_ERROR_EXTRA = "com.oppwa.mobile.connect.checkout.dialog.CHECKOUT_RESULT_ERROR";

    private static volatile int resultCode = RESULT_CANCELED;
    private static final Set<String> completed = ConcurrentHashMap.newKeySet();

    private CheckoutScreen() {
    }

    /** Sets how the next checkouts end: 100 (complete), 101 (cancelled) or 102 (failed). */
    public static void answerWith(int code) {
        if (code != RESULT_COMPLETE && code != RESULT_CANCELED && code != RESULT_ERROR) {
            throw new IllegalArgumentException("result code " + code);
        }
        resultCode = code;
    }

    /** Back to cancelled; forgets the completed checkouts. */
    public static void reset() {
        resultCode = RESULT_CANCELED;
        completed.clear();
    }

    /** Whether a checkout with this id was completed (paid) on this screen. */
    public static boolean isCompleted(String checkoutId) {
        return checkoutId != null && completed.contains(checkoutId);
    }

    /** The result the checkout screen sends back for an intent made by CheckoutOptions.createIntent. */
    public static Instrumentation.ActivityResult answer(Intent checkoutIntent) {
        String checkoutId = checkoutIntent.getStringExtra(CheckoutOptions.EXTRA_CHECKOUT_ID);
        Intent data = new Intent();
        int code = resultCode;
        if (code == RESULT_COMPLETE) {
            List<String> brands = checkoutIntent.getStringArrayListExtra(CheckoutOptions.EXTRA_PAYMENT_BRANDS);
            String brand = brands == null || brands.isEmpty() ? null : brands.get(0);
            data.putExtra(RESULT_TRANSACTION, new Transaction(checkoutId, brand));
            data.putExtra(RESULT_RESOURCE_PATH, "/v1/checkouts/" + checkoutId + "/payment");
            completed.add(checkoutId);
        } else if (code == RESULT_ERROR) {
            data.putExtra(RESULT_ERROR_EXTRA, new PaymentError("checkout " + checkoutId + " failed"));
        }
        return new Instrumentation.ActivityResult(code, data);
    }
}
