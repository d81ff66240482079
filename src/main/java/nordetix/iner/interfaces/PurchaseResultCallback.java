/*
 * Receives a text message once a purchase completes successfully.
 */
package nordetix.iner.interfaces;

public interface PurchaseResultCallback {
    void onSuccessBuy(String message);
}
