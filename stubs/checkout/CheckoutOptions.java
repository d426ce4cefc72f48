// Stand-in for the checkout SDK's CheckoutSettings: the settings of one checkout, turned into the intent that starts the checkout screen.
package checkout;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.oppwa.mobile.connect.provider.Connect;

import java.util.ArrayList;
import java.util.Set;

/**
 * Collects a checkout id, payment brands, provider mode and an optional card mode and callback
 * URL, then createIntent turns them into extras on an intent. That intent names the checkout
 * activity inside the caller's own package. Enum values go in by name, and an unset card mode or
 * callback URL goes in as a null extra.
 */
public class CheckoutOptions {

    public static final String EXTRA_CHECKOUT_ID = "com.oppwa.mobile.connect.checkout.dialog.EXTRA_CHECKOUT_ID";
    static final String EXTRA_PAYMENT_BRANDS = "com.oppwa.mobile.connect.checkout.dialog.EXTRA_PAYMENT_BRANDS";
    static final String EXTRA_PROVIDER_MODE = "com.oppwa.mobile.connect.checkout.dialog.EXTRA_PROVIDER_MODE";
    static final String EXTRA_CARD_OPTION_MODE = "com.oppwa.mobile.connect.checkout.dialog.EXTRA_CARD_OPTION_MODE";
    static final String EXTRA_CALLBACK_URL = "com.oppwa.mobile.connect.checkout.dialog.EXTRA_CALLBACK_URL";
    static final String EXTRA_RECEIVER = "com.oppwa.mobile.connect.checkout.dialog.CHECKOUT_RECEIVER";
    static final String CHECKOUT_ACTIVITY = "com.oppwa.mobile.connect.checkout.dialog.CheckoutActivity";

    private final String checkoutId;
    private final Set<String> paymentBrands;
    private final Connect.ProviderMode providerMode;
    private CardOptionMode cardOptionMode;
    private String callbackUrl;

    public CheckoutOptions(String checkoutId, Set<String> paymentBrands, Connect.ProviderMode providerMode) {
        this.checkoutId = checkoutId;
        this.paymentBrands = paymentBrands;
        this.providerMode = providerMode;
    }

    public CheckoutOptions setCardOptionMode(CardOptionMode cardOptionMode) {
        this.cardOptionMode = cardOptionMode;
        return this;
    }

    public CheckoutOptions setCallbackUrl(String callbackUrl) {
        this.callbackUrl = callbackUrl;
        return this;
    }

    /** The intent for the checkout screen; receiver gets the screen's broadcasts. */
    public Intent createIntent(Context context, ComponentName receiver) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(context.getPackageName(), CHECKOUT_ACTIVITY));
        intent.putExtra(EXTRA_CHECKOUT_ID, checkoutId);
        intent.putStringArrayListExtra(EXTRA_PAYMENT_BRANDS, new ArrayList<>(paymentBrands));
        intent.putExtra(EXTRA_PROVIDER_MODE, providerMode.name());
        intent.putExtra(EXTRA_CARD_OPTION_MODE, cardOptionMode == null ? null : cardOptionMode.name());
        intent.putExtra(EXTRA_CALLBACK_URL, callbackUrl);
        intent.putExtra(EXTRA_RECEIVER, receiver);
        return intent;
    }
}
