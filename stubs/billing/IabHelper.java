/*
 * Stand-in for the in-app billing helper. There is no app store here, so it answers unpaid: setup
 * succeeds, the inventory holds nothing and every purchase flow ends in failure. Only a test's own
 * call to markPurchasedForTest puts a product into the inventory.
 */
package billing;

import android.app.Activity;
import android.content.Context;

import java.util.HashSet;
import java.util.Set;

public class IabHelper {
    private static final Set<String> purchasedForTest = new HashSet<>();

    private boolean disposed;

    public IabHelper(Context context, String base64PublicKey) {
    }

    public static void markPurchasedForTest(String sku) {
        purchasedForTest.add(sku);
    }

    public static void clearPurchasesForTest() {
        purchasedForTest.clear();
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        listener.onIabSetupFinished(new IabResult(!disposed, disposed ? "Helper disposed" : "Setup successful"));
    }

    /**
     * Answers at once on this thread. The real helper queries on a worker thread and answers on
     * the UI thread.
     */
    public void queryInventoryAsync(QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        listener.onQueryInventoryFinished(new IabResult(true, "Inventory refreshed"),
                new Inventory(new HashSet<>(purchasedForTest)));
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) throws IabAsyncInProgressException {
        listener.onIabPurchaseFinished(new IabResult(false, "No app store to buy " + sku + " from"), null);
    }

    public void dispose() {
        disposed = true;
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }
}
