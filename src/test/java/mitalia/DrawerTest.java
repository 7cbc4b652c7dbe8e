/*
 * Tests that sign in from the launcher, open the message list screen and then check its navigation
 * drawer: the signed-in profile row, the purchase item before and after a simulated purchase, the
 * login screen's interstitial ads depending on the paid flag, and the status bar colour restored
 * from a saved theme. Drawer rows are found by their visible name text, and expected colours are
 * read from the theme preset resources rather than written into the tests. Purchases marked
 * through IabHelper's test hook are cleared after every test.
 */
package mitalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.mitalia.k9.K9;
import com.mitalia.k9.R;
import com.mitalia.k9.activity.MessageList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import billing.IabHelper;
import mitalia.activity.ActivityLoginScreen;

/**
 * The drawer screen after a sign-in, the remove-ads purchase, the login ads and the theme colours.
 */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    /**
     * Runs after each test so that a purchase marked in one test does not make the app look paid
     * in later ones.
     */
    @After
    public void clearPurchases() {
        IabHelper.clearPurchasesForTest();
    }

    /** Signs in with a bundled provider's address from the launcher and opens the screen it starts. */
    private MessageList signInAndOpen(String email) {
        // setup() takes the activity through create, start and resume, so its views exist and can
        // be filled in.
        ActivityLoginScreen login = Robolectric.buildActivity(ActivityLoginScreen.class).setup().get();
        ((EditText) login.findViewById(R.id.account_email)).setText(email);
        ((EditText) login.findViewById(R.id.account_password)).setText("secret");
        login.findViewById(R.id.sign_in).performClick();
        // The click is expected to start the next screen at once, without waiting;
        // getNextStartedActivity takes the intent Robolectric recorded for that start.
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MessageList.class.getName(), next.getComponent().getClassName());
        // The recorded intent is passed on, so MessageList gets whatever extras the launcher put
        // in it.
        return Robolectric.buildActivity(MessageList.class, next).setup().get();
    }

    /**
     * Looks only at the RecyclerView's attached children, so a row scrolled out of view is not
     * found; returns the first row whose name equals the text exactly, or null.
     */
    private static View rowWithText(MessageList list, String text) {
        RecyclerView rv = list.getDrawer().getRecyclerView();
        for (int i = 0; i < rv.getChildCount(); i++) {
            View row = rv.getChildAt(i);
            TextView name = row.findViewById(R.id.material_drawer_name);
            // Rows without a name view are skipped instead of failing.
            if (name != null && text.contentEquals(name.getText())) {
                return row;
            }
        }
        return null;
    }

    private static int statusBarColor(MessageList list) {
        // The cast requires the status bar background to be a plain ColorDrawable; any other
        // drawable fails with ClassCastException.
        return ((ColorDrawable) list.getDrawer().getDrawerLayout().getStatusBarBackgroundDrawable()).getColor();
    }

    /**
     * theme_options holds one resource reference per preset, each pointing to an int array;
     * element 1 of that array is the expected status bar colour. For index 2: third reference, its
     * int array, then row[1].
     */
    private static int presetStatusBar(int index) {
        android.content.res.Resources res = RuntimeEnvironment.getApplication().getResources();
        TypedArray ta = res.obtainTypedArray(R.array.theme_options);
        int[] row = res.getIntArray(ta.getResourceId(index, 0));
        ta.recycle();
        return row[1];
    }

    @Test
    public void messageListShowsTheSignedInProfileInTheThemeColour() {
        MessageList list = signInAndOpen("ana@yandex.com");
        // The row is found by the name "ana", the part before the @, while its email line shows
        // the full address.
        View row = rowWithText(list, "ana");
        assertNotNull(row);
        assertEquals("ana@yandex.com",
                ((TextView) row.findViewById(R.id.material_drawer_email)).getText().toString());
        // With no theme saved, the default preset's status bar colour is applied.
        assertEquals(presetStatusBar(App.DEF_COLOR_THEME_INDEX), statusBarColor(list));
    }

    @Test
    public void purchaseItemEndsUnpaidUntilTheProductIsBought() {
        MessageList list = signInAndOpen("ana@yandex.com");
        View item = rowWithText(list, App.PURCHASE_PRODUCT_NAME);
        assertNotNull(item);
        item.performClick();
        // Buying in this environment fails, so the error toast is the expected result.
        assertEquals(list.getString(R.string.error_purchase_item), ShadowToast.getTextOfLatestToast());
        // The default passed is true, so false here proves that false is actually stored, not
        // merely that the key is missing.
        assertFalse(App.getPref(list).getBoolean(App.KEY_APP_PURCHASED, true));
        assertNotNull(list.getDrawer().getDrawerItem(DrawerActivity.ID_PURCHASE));

        // After the product is marked bought, a fresh MessageList is built; it must see the
        // purchase when created and leave out the purchase item.
        IabHelper.markPurchasedForTest(App.PURCHASE_PRODUCT_ID);
        MessageList again = Robolectric.buildActivity(MessageList.class).setup().get();
        assertTrue(App.isAppPurchased(again, null));
        assertNull(again.getDrawer().getDrawerItem(DrawerActivity.ID_PURCHASE));
        assertNull(rowWithText(again, App.PURCHASE_PRODUCT_NAME));
    }

    @Test
    public void loginAdsLoadOnlyWhileUnpaidAndFallBackToFacebook() {
        ActivityLoginScreen unpaid = Robolectric.buildActivity(ActivityLoginScreen.class).setup().get();
        // setup() idles the main looper: the AdMob load has failed and the Facebook one started.
        assertNotNull(unpaid.getInterstitial());
        assertFalse(unpaid.getInterstitial().isLoading());
        assertNotNull(unpaid.getFbInterstitial());

        // commit() writes at once, so the next activity already reads the paid flag.
        App.getPref(unpaid).edit().putBoolean(App.KEY_APP_PURCHASED, true).commit();
        ActivityLoginScreen paid = Robolectric.buildActivity(ActivityLoginScreen.class).setup().get();
        // When paid, neither interstitial is created at all.
        assertNull(paid.getInterstitial());
        assertNull(paid.getFbInterstitial());
    }

    @Test
    public void savedThemeIsRestoredAfterARestart() {
        Application app = RuntimeEnvironment.getApplication();
        // Saves preset index 2 with a zero custom colour.
        App.setColorTheme(app, 0, 2);
        // Resetting K9's in-memory index means only onCreate, reading the saved theme back, can
        // bring index 2 back; without the reset the check would pass even if nothing were
        // restored.
        K9.setIndexColorTheme(App.DEF_COLOR_THEME_INDEX);
        app.onCreate();
        assertEquals(presetStatusBar(2), statusBarColor(signInAndOpen("ana@yandex.com")));

        int custom = Color.rgb(20, 100, 255);
        // Same index 2, now with a non-zero custom colour; both K9 values are reset before the
        // restart.
        App.setColorTheme(app, custom, 2);
        K9.setIndexColorTheme(App.DEF_COLOR_THEME_INDEX);
        K9.setCustomColorTheme(App.DEF_COLOR_THEME_CUSTOM);
        app.onCreate();
        MessageList list = Robolectric.buildActivity(MessageList.class).setup().get();
        // The status bar follows the custom colour, darkened, not preset 2.
        assertEquals(StatusBar.adjustDark(custom), statusBarColor(list));
        // For this input each channel ends 30 lower, with red stopping at 0: 20 to 0, 100 to 70,
        // 255 to 225.
        assertEquals(Color.rgb(0, 70, 225), statusBarColor(list));
    }
}
