package hyperpay;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The payment brands handed to the checkout. Each payment request resets it to its card type.
 */
public class PaymentBrands {

    public static final Set<String> brands = new LinkedHashSet<>();
}
