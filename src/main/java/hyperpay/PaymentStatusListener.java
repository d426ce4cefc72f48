package hyperpay;

/**
 * Told the answer of the merchant server about a payment, or that there was none.
 */
public interface PaymentStatusListener {

    void onPaymentResult(String resourcePath);

    void onPaymentError();
}
