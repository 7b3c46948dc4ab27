package billing;

/** Lets a test make the billing stand-in answer paid. */
public final class PaidBilling {
    public static void set(boolean paid) {
        BillingService.paid = paid;
    }
}
