// Stand-in for the payment provider's checkout (PayPal, whose client id MainActivity fetches through
// bgclass action paypal). No payment provider is reachable from here, so every payment answers
// unpaid: nothing is charged and nothing is credited.
package standin.billing;

public final class BillingService {
    private BillingService() {
    }

    /** Pays amount in currency for the signed-in account; true once paid. Here: always unpaid. */
    public static boolean pay(String amount, String currency) {
        return false;
    }
}
