// Stand-in for the checkout SDK's CheckoutCardOptionMode: which card entry the checkout screen offers.
package checkout;

public enum CardOptionMode {
    FOR_STORED_CARDS
}
