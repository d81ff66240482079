/*
 * Starts buying a product by its id and reports success through the supplied result callback.
 */
package nordetix.iner.interfaces;

public interface PurchaseCallback {
    void coursePurchase(String productId, PurchaseResultCallback callback);
}
