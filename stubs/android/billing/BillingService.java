/*
 * Stand-in for the app store's in-app billing (a host, not served here). It always answers
 * unpaid: no purchase goes through it. Only a test may set it to paid, from the tests' own code.
 */
package billing;

import android.app.Activity;

public class BillingService {

    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;

    static boolean paid = false;

    /** Asks the store to charge the member for the product; answers RESULT_OK only when paid. */
    public static int purchase(Activity activity, String productId) {
        return paid ? RESULT_OK : RESULT_USER_CANCELED;
    }
}
