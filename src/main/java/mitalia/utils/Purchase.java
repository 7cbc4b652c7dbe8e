/*
 * Drives an in-app billing check and purchase for one product through a helper object stored on
 * the drawer activity, and reports the outcome through the activity's appPurchasedCallback. Both
 * entry points first check connectivity and dispose any earlier helper. They then create a fresh
 * helper and chain asynchronous steps: setup, an inventory query and, when buying, the purchase
 * flow. Each later step starts inside the previous step's listener, so it runs only after the
 * earlier step succeeded. The helper field on the activity is shared state, and
 * releasePurchaseObject disposes and clears it.
 */
package mitalia.utils;

import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import billing.IabHelper;

import com.mitalia.k9.R;
import com.mitalia.k9.helper.Utility;

import mitalia.App;
import mitalia.DrawerActivity;

public class Purchase {

    /**
     * Preference key name that includes the product ID, so each product ID yields its own key.
     */
    public static final String KEY_ITEM_WAS_CHECKED = "item_chk_" + App.PURCHASE_PRODUCT_ID;

    /**
     * Disposes the activity's helper, if one is set, and clears the field. Exceptions from dispose
     * are printed and swallowed, so the field becomes null even when disposal fails.
     */
    public static void releasePurchaseObject(DrawerActivity act) {
        if (act.mPurchaseHelper != null) {
            try {
                act.mPurchaseHelper.dispose();
            } catch (Exception e) {
                e.printStackTrace();
            }
            act.mPurchaseHelper = null;
        }
    }

    /**
     * Buys the product unless the inventory shows it is already owned. A setup failure or an
     * IabAsyncInProgressException reports false, and so does a failed purchase, which also shows a
     * toast. An owned item or a completed purchase with a matching SKU reports true. A failed
     * inventory query only logs, and a successful purchase whose SKU differs from the product ID
     * reports nothing.
     */
    public static void purchaseItemAkMail(SharedPreferences settings, DrawerActivity act) {

        //if there is connectivity

        if (Utility.hasConnectivity(act)) {

            //must not be null neither started
            if (act.mPurchaseHelper != null) {
                // The old helper is disposed before the field is overwritten; otherwise it would
                // be dropped without dispose.
                releasePurchaseObject(act);
            }
            //create new purchase object
            act.mPurchaseHelper = new IabHelper(act, App.getBase64EncodedPublicKey());
            //start process and check if works
            act.mPurchaseHelper.startSetup(result -> {
                //if not working
                if (!result.isSuccess()) {
                    Log.e("BillingDev", "okBD Not Sucess setup: " + result.getMessage() + " " + new Exception().getStackTrace()[0].toString());
                    act.appPurchasedCallback(settings, false);
                    Toast.makeText(act, "Not Sucess setup: " + result.getMessage(), Toast.LENGTH_SHORT).show();
                } else {
                    // An IabAsyncInProgressException thrown when starting the query is caught
                    // below and reported as not purchased.
                    try {
                        //start query to know if was buy before
                        act.mPurchaseHelper.queryInventoryAsync((result1, inventory) -> {
                            if (result1.isFailure()) {
                                Log.e("BillingDev", "okBD Failure purchase: " + result1.getMessage() + " " + new Exception().getStackTrace()[0].toString());
                            } else if (inventory.hasPurchase(App.PURCHASE_PRODUCT_ID)) {
                                Log.i("BillingDev", "okBD the item was  purchased before:  " + new Exception().getStackTrace()[0].toString());
                                act.appPurchasedCallback(settings, true);
                            } else {
                                // The item is not owned yet, so the purchase flow starts with
                                // request code 1001, and its listener receives the final result.
                                try {
                                    //start purchase flow
                                    act.mPurchaseHelper.launchPurchaseFlow(act, App.PURCHASE_PRODUCT_ID, 1001,
                                            (result11, purchase) -> {
                                                if (result11.isFailure()) {
                                                    Log.e("BillingDev", "okBD Failure purchase: " + result11.getMessage() + " " + new Exception().getStackTrace()[0].toString());
                                                    Toast.makeText(act, R.string.error_purchase_item, Toast.LENGTH_SHORT).show();
                                                    act.appPurchasedCallback(settings, false);
                                                } else if (purchase.getSku().equals(App.PURCHASE_PRODUCT_ID)) {
                                                    // check if this was purchased
                                                    Log.i("BillingDev", "okBD the item was  purchased Right Now:  " + new Exception().getStackTrace()[0].toString());
                                                    act.appPurchasedCallback(settings, true);
                                                    Toast.makeText(act, R.string.app_purchased_sucess, Toast.LENGTH_SHORT).show();
                                                }
                                            }, null);
                                } catch (IabHelper.IabAsyncInProgressException e) {
                                    Log.e("BillingDev", "okBD exception progress purchase flow: " + e.getMessage() + " " + new Exception().getStackTrace()[0].toString());
                                    act.appPurchasedCallback(settings, false);
                                }

                            }
                        });
                    } catch (IabHelper.IabAsyncInProgressException e) {
                        Log.e("BillingDev", "okBD exception progress purchase flow: " + e.getMessage() + " " + new Exception().getStackTrace()[0].toString());
                        act.appPurchasedCallback(settings, false);
                    }
                }
            });
        } else {
            // Without connectivity no helper is created and the callback is not called; the toast
            // is the only feedback.
            Toast.makeText(act, R.string.common_google_play_services_network_error_text, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Quiet check that calls the callback only with true, when the inventory contains the product.
     * No connectivity, a setup failure, a query failure, a busy helper or an unowned product leads
     * to at most a log line, with no callback and no toast.
     */
    public static void checkIfWasPurchased(SharedPreferences settingsPaid, boolean dontShowRestore, DrawerActivity act) {


        //if there is connectivity

        if (Utility.hasConnectivity(act)) {

            //must not be null neither started
            if (act.mPurchaseHelper != null) {
                releasePurchaseObject(act);
            }
            //create new purchase object
            act.mPurchaseHelper = new IabHelper(act, App.getBase64EncodedPublicKey());
            //start process and check if works
            act.mPurchaseHelper.startSetup(result -> {
                //if not working
                if (!result.isSuccess()) {
                    Log.e("BillingDev", "okBD Not Sucess setup: " + result.getMessage() + " " + new Exception().getStackTrace()[0].toString());
                } else {
                    try {
                        //start query to know if was buy before
                        act.mPurchaseHelper.queryInventoryAsync((result1, inventory) -> {
                            if (result1.isFailure()) {
                                Log.e("BillingDev", "okBD Failure checking purchase: " + result1.getMessage() + " " + new Exception().getStackTrace()[0].toString());
                            } else if (inventory.hasPurchase(App.PURCHASE_PRODUCT_ID)) {
                                Log.e("BillingDev", "okBD the item was  purchased before:  " + new Exception().getStackTrace()[0].toString());
                                // Only ownership is reported here; when the product is absent, the
                                // callback is not called and the current state stays as it is.
                                act.appPurchasedCallback(settingsPaid, true);
                            }

                        });
                    } catch (IabHelper.IabAsyncInProgressException e) {
                        Log.e("BillingDev", "okBD exception progress purchase flow: " + e.getMessage() + " " + new Exception().getStackTrace()[0].toString());
                    }
                }
            });
        }
    }
}
