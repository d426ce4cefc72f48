package hyperpay;

/**
 * Told the checkout id that CheckoutIdTask fetched. A failed request gives null.
 */
public interface CheckoutIdListener {

    void onCheckoutReady(String checkoutId);
}
