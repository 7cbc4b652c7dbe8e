/*
 * Builds the navigation drawer once in onCreate. It adds one profile entry per saved account,
 * named by the part of the address before its last '@'. If the purchase flag is unset, it also
 * adds a non-selectable purchase item. Clicking that item starts the purchase flow. At startup an
 * unpurchased app also asks whether a purchase already exists, and appPurchasedCallback stores the
 * answer and removes the item. The purchase object is released in onDestroy.
 */
package mitalia;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mitalia.k9.Account;
import com.mitalia.k9.Preferences;
import com.mitalia.k9.R;

import billing.IabHelper;
import mitalia.utils.Purchase;

/**
 * A screen with the drawer: the saved accounts as profiles and, while the app is not purchased,
 * the remove-ads item.
 */
public class DrawerActivity extends AppCompatActivity {
    /**
     * One identifier ties together the drawer item, the click listener's test and the removeItem
     * call in appPurchasedCallback.
     */
    public static final long ID_PURCHASE = 1001;

    public IabHelper mPurchaseHelper;
    private Drawer mDrawer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_list);
        DrawerBuilder builder = new DrawerBuilder().withActivity(this).withSavedInstance(savedInstanceState);
        for (Account account : Preferences.getPreferences(this).getAccounts()) {
            builder.addDrawerItems(new MyProfileDrawerItem()
                    .withName(AccountUtils.splitEmail(account.getEmail())[0])
                    .withEmail(account.getEmail())
                    .withNameShown(true));
        }
        if (!App.isAppPurchased(this, null)) {
            builder.addDrawerItems(new PrimaryDrawerItem().withName(App.PURCHASE_PRODUCT_NAME)
                    .withIdentifier(ID_PURCHASE).withSelectable(false));
        }
        builder.withOnDrawerItemClickListener((view, position, drawerItem) -> {
            if (drawerItem.getIdentifier() == ID_PURCHASE) {
                Purchase.purchaseItemAkMail(App.getPref(this), this);
            }
            // false marks the click as not consumed, so the drawer goes on with its own default
            // handling.
            return false;
        });
        mDrawer = builder.build();
        StatusBar.changeColor(this, null, null, null);
        if (!App.isAppPurchased(this, null)) {
            Purchase.checkIfWasPurchased(App.getPref(this), true, this);
        }
    }

    @Override
    protected void onDestroy() {
        Purchase.releasePurchaseObject(this);
        super.onDestroy();
    }

    public Drawer getDrawer() {
        return mDrawer;
    }

    /**
     * Saves whether the app is purchased; a purchased app loses the remove-ads item.
     */
    public void appPurchasedCallback(SharedPreferences settings, boolean purchased) {
        settings.edit().putBoolean(App.KEY_APP_PURCHASED, purchased).apply();
        // The null check covers a callback that arrives when no drawer has been built; the flag is
        // still saved.
        if (purchased && mDrawer != null) {
            mDrawer.removeItem(ID_PURCHASE);
        }
    }
}
