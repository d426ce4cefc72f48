package hyperpay;

/**
 * Told the checkout id that StatusTask fetched. A failed request gives null.
 */
public interface CheckoutIdListener {

    void onCheckoutReady(String checkoutId);
}
