/*
 * Stand-in for the Play in-app billing service on the device: it answers unpaid. No purchase
 * goes through (billing unavailable), and consuming a token answers not owned, since nothing was
 * ever sold. Tests and StartApp register it for the billing bind intent, as the device would.
 */
package nordetix.iner.stubs;

import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

public class UnpaidBillingService extends IInAppBillingService.Stub {
    public static final int BILLING_UNAVAILABLE = 3;
    public static final int ITEM_NOT_OWNED = 8;

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        // Ignores all arguments and never adds a BUY_INTENT, unlike the Play service, which
        // returns one when a request succeeds.
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", BILLING_UNAVAILABLE);
        return answer;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return ITEM_NOT_OWNED;
    }
}
