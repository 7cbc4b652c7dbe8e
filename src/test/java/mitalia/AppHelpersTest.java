/*
 * Tests small static helpers of App on a Robolectric activity. They cover hashing and the device
 * ID, the token expiry margin, which error folders are hidden, the launch counter, the ad gate and
 * the purchase flag. The last test also shows which preferences object the purchase check reads:
 * the one passed in, or the app's own when null is passed.
 */
package mitalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppHelpersTest {

    private final Activity act = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void md5AndDeviceId() {
        // The byte 0x00 in "8f 00 b2" and 0x04 in "b2 04 e9" keep their leading zero.
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", App.MD5(""));
        Settings.Secure.putString(act.getContentResolver(), Settings.Secure.ANDROID_ID, "abc");
        // The device ID is expected as 32 uppercase hex digits, unlike the lowercase output of
        // App.MD5 above.
        assertEquals("900150983CD24FB0D6963F7D28E17F72", App.getDeviceID(act));
    }

    @Test
    public void tokenExpiresFiveMinutesEarly() {
        long now = System.currentTimeMillis() / 1000;
        // 0 is a time long past, so the token counts as expired.
        assertTrue(App.isExpiredToken(0));
        // 290 and 320 seconds ahead straddle a 300-second margin, so a token with under five
        // minutes left already counts as expired.
        assertTrue(App.isExpiredToken(now + 290));
        assertFalse(App.isExpiredToken(now + 320));
    }

    @Test
    public void errorFoldersAreHidden() {
        // Hiding depends on case: these two spellings are hidden, while lowercase 'mail-errors'
        // and null stay enabled.
        assertFalse(App.isFolderEnabled("Mail-Errors"));
        assertFalse(App.isFolderEnabled("K9mail-errors"));
        assertTrue(App.isFolderEnabled("mail-errors"));
        assertTrue(App.isFolderEnabled(null));
    }

    @Test
    public void launchesCountAndAdsAndPurchase() {
        SharedPreferences p = act.getSharedPreferences("launches", Context.MODE_PRIVATE);
        long before = System.currentTimeMillis();
        // The first and second calls both return false; the third call's result is not checked.
        assertFalse(App.updateCountLaunches(p));
        assertEquals(1, p.getLong("key_run_count", 0));
        long first = p.getLong("key_first_run", 0);
        // key_first_run is a millisecond time set by the first call and left unchanged by the
        // later ones.
        assertTrue(first >= before);
        assertFalse(App.updateCountLaunches(p));
        App.updateCountLaunches(p);
        assertEquals(3, p.getLong("key_run_count", 0));
        assertEquals(first, p.getLong("key_first_run", 0));

        // Always true, whatever the counts.
        assertTrue(App.isTimeToShowAds(p, 0, 0));
        assertTrue(App.isTimeToShowAds(p, 1000, 365));

        // Unpaid unless the flag is stored; a null preferences falls back to the app's own.
        assertFalse(App.isAppPurchased(act, null));
        assertFalse(App.isAppPurchased(act, p));
        p.edit().putBoolean(App.KEY_APP_PURCHASED, true).commit();
        assertTrue(App.isAppPurchased(act, p));
        // The flag stored in p does not reach App.getPref, which is what a null argument reads.
        assertFalse(App.isAppPurchased(act, null));
        App.getPref(act).edit().putBoolean(App.KEY_APP_PURCHASED, true).commit();
        assertTrue(App.isAppPurchased(act, null));
    }
}
