/*
 * Application subclass that sets up process-wide state and keeps per-account OAuth tokens in
 * shared preferences. onCreate stores the global context, loads the saved color theme and counts
 * the launch. Each token record is a set of keys made from the account name plus a suffix, written
 * by setTokenForAccount and removed by removeAccount. getTokenForAccount reads these keys back: it
 * returns the stored token while it is still fresh, and otherwise sends the refresh to a helper
 * chosen by the stored account type. The rest are feature constants, preference helpers, the
 * purchase flag and an MD5-based device id.
 */
package mitalia;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.mitalia.k9.Globals;
import com.mitalia.k9.K9;
import com.mitalia.k9.Preferences;
import com.mitalia.k9.account.AndroidAccountOAuth2TokenStore;
import com.mitalia.k9.mail.oauth.OAuth2TokenProvider;

import java.util.Map;

/**
 *
 * App globals
 */

public class App extends Application {
    public static final String DEFAULT_ADS_NETWORK = "admob";

    public static final int DEF_COLOR_THEME_INDEX = 5;
    public static final int DEF_COLOR_THEME_CUSTOM = 0;
    public static final String KEY_COLOR_THEME_INDEX = "color_theme_index";
    public static final String KEY_COLOR_THEME_CUSTOM = "color_theme_custom";
    public static final String PREFNAME_ATOMICGONZA = "PREF_ATG";
    public static final String PREFNAME_ATOMICGONZA_ACCOUNTS = "PREF_ATG_ACC";
    public static final String KEY_TOKEN = ".token";
    public static final String KEY_REFRESH_TOKEN = ".refreshToken";
    public static final String KEY_TIME_EXPIRE_TOKEN = ".expireToken";
    public static final String KEY_TYPE_ACCOUNT = ".type";
    public static Map<String, String> ACCOUNTS_TOKENS = null;
    public static final boolean DEBUG = false;
    /**
     * Always false, because DEBUG is false. The same goes for every DEBUG && false test below.
     */
    public static final boolean IS_DEBUG_SENSITIVE = DEBUG && false;
    public static final boolean isOnlyLoginBasic = false;
    /**
     * Account type codes stored under the ".type" key. TYPE_NONE (0) is what getAccountType
     * returns when no type was saved.
     */
    public static final int TYPE_NONE = 0;
    public static final int TYPE_GMAIL = 1;
    public static final int TYPE_MICROSOFT = 2;
    public static final int TYPE_YAHOO = 3;
    public static final int TYPE_AOL = 4;
    public static final int TYPE_YANDEX = 5;
    public static final int TYPE_MAILRU = 6;
    public static final String KEY_ASK_WIDGET_BEFORE = "asked_widget";

    public static final int DAYS_FREQ_TO_CHECK_PURCHASE= 7;
    public static final int DAYS_FREQ_TO_OFFER_PURCHASE = 7;
    /**
     * 10 times a 7-day frequency gives 70.
     */
    public static final long LAUNCH_FREQ_TO_TO_CHECK_PURCHASE = 10*DAYS_FREQ_TO_CHECK_PURCHASE;
    public static final long LAUNCH_FREQ_TO_OFFER_PURCHASE = 10;
    public static final String KEY_APP_PURCHASED = "isAppPurchased";

    public static final boolean IS_BILLING_ENABLED = true;
    public static final boolean IS_LOGIN_ADS_ENABLED = true;
    public static final boolean IS_ADS_MESSAGELIST_ENABLED = true;
    public static final boolean IS_ALL_ADS_ENABLED = IS_LOGIN_ADS_ENABLED || IS_ADS_MESSAGELIST_ENABLED;



    /**
     * Read from K9 once, when this class is first loaded.
     */
    public static final String PURCHASE_PRODUCT_ID = K9.getSubscriptionID();
    public static final String PURCHASE_PRODUCT_NAME = "Ak Mail Remove Ads";

    public static final boolean IS_SIMPLE_WIDGET_CONFIG = false;

    /**
     * With the debug branch off, this is 24 hours, 20 launches, 1 day and 0 days respectively.
     */
    public static final int MIN_HOURS_FREQ_INTERSTITIAL_ADS = (int) (DEBUG && false? 0.1:24);
    public static final long MIN_LAUNCH_UNTIL_BANNER_ADS = 20 * (DEBUG && false? 0 : 1);
    public static final int MIN_DAYS_UNTIL_BANNER_ADS = 1;
    public static final int MIN_DAYS_UNTIL_INTERSTITIAL_ADS = 1 * (DEBUG && false? 0 : 1);
    public static final int MIN_DAYS_UNTIL_INTERSTITIAL_ADS_LOGIN = 0 * (DEBUG && false? 0 : 1);
    public static final long MIN_LAUNCH_UNTIL_INTERSTITIAL_ADS = 20;

    public static final long MIN_LAUNCH_UNTIL_INTERSTITIAL_ADS_LOGIN = 0;

    public static final String ADS_MAIN_TYPE = "MAIN_TYPE_ADS";

    public static final int MIN_DAYS_PROMPT_RATE = 3;
    public static final int MIN_LAUNCH_PROMPT_RATE = 0;

    public static final String PCKG = "";

public static final String VENDOR = "ExampleDev";

    private static final String key_run_count = "key_run_count";
    private static final String key_first_run = "key_first_run";


    @Override
    public void onCreate() {
        super.onCreate();
        // The global context is set first, because the K9 and preference calls after it may rely
        // on it.
        Globals.setContext(this);
        SharedPreferences storage = Preferences.getPreferences(this).getStorage();
        // Without a saved theme, index 5 and custom color 0 are used.
        K9.setIndexColorTheme(storage.getInt(KEY_COLOR_THEME_INDEX, DEF_COLOR_THEME_INDEX));
        K9.setCustomColorTheme(storage.getInt(KEY_COLOR_THEME_CUSTOM, DEF_COLOR_THEME_CUSTOM));
        // Called on every process start, so the count tracks process launches rather than screens
        // opened.
        updateCountLaunches(getPref(this));
    }

    /**
     * A Volley queue for a single request: its dispatcher threads stop once that request has
     * finished, so a call leaves no threads running behind it.
     */
    public static RequestQueue newRequestQueue(Context context) {
        final RequestQueue queue = Volley.newRequestQueue(context);
        queue.addRequestFinishedListener(request -> queue.stop());
        return queue;
    }

    public static String getBase64EncodedPublicKey() {

        //App public licence key for in app purchases
        return K9.getLicenceKey();

    }


    public static void setColorTheme(Context app,
                                     int colorCustom, int colorTheme){

        // The in-memory theme changes at once. commit() then writes it to storage synchronously,
        // unlike the apply() calls used elsewhere in this class.
        K9.setIndexColorTheme(colorTheme);
        K9.setCustomColorTheme(colorCustom);

       Preferences prefs = Preferences.getPreferences(app);
        prefs.getStorage()
                .edit()
                .putInt(KEY_COLOR_THEME_CUSTOM, colorCustom)
                .putInt(KEY_COLOR_THEME_INDEX, colorTheme)
        .commit();

    }

    public static int getCustomColorTheme() {
        return K9.getCustomColorTheme();
    }

    /**
     * dateExpire is in epoch seconds, and a token counts as expired 5 minutes early. With the
     * clock at 1000 s, any expiry below 1300 is expired, and a missing expiry (0) always is.
     */
    public static boolean isExpiredToken(long dateExpire) {
        return dateExpire < System.currentTimeMillis() / 1000 + 5 * 60;
    }

    /**
     * Returns a usable access token for the account, or null. A stored token is returned while it
     * has more than 5 minutes left. Otherwise the stored type picks the refresh helper and that
     * helper's result is returned. A null prefSharedEmail means the token preferences file.
     */
    public static String getTokenForAccount(Context act, String accountName, SharedPreferences prefSharedEmail) {

        String mAuthToken  = null;

        if( prefSharedEmail == null ){
            prefSharedEmail = getPrefToken(act);
        }

        long expireToken = getTimeExpireTokenAccount(prefSharedEmail, accountName);

        // The refresh branches call network helpers that may block, so callers should be off the
        // main thread when a token may have expired.
        if( isExpiredToken(expireToken) ){
            // refresh the access token according to the account type
            switch (getAccountType(prefSharedEmail,accountName)){
                case TYPE_GMAIL:
                    mAuthToken = GmailUtils.refreshAccessToken(getRefreshTokenAccount(prefSharedEmail,accountName),act, accountName);
                break;

                case TYPE_MICROSOFT:
                    mAuthToken = MicrosoftUtils.refreshAccessToken(getRefreshTokenAccount(prefSharedEmail,accountName),act, accountName);
                break;

                case TYPE_YAHOO:
                    mAuthToken = YahooUtils.refreshAccessToken(getRefreshTokenAccount(prefSharedEmail,accountName),act, accountName);
                break;

                // Types with no refresh helper here (TYPE_NONE, TYPE_AOL, TYPE_YANDEX,
                // TYPE_MAILRU) leave the result null.
                default:
                    if (K9.DEBUG) {
                        Log.e("ExampleDev", "okAG token expired and not found type, account: " + accountName +
                                " time: " + expireToken + " " + new Exception().getStackTrace()[0].toString());
                    }
                    break;
            }

        }else{
            //NOT EXPIRED
            Log.e("ExampleDev", "okAG Token NOT expired for "+ accountName + " getting token, timeExpire: "+expireToken +" " +new Exception().getStackTrace()[0].toString());
            // Null if no token was ever stored for this account name.
            mAuthToken = prefSharedEmail.getString(accountName + KEY_TOKEN, null);
        }

        return mAuthToken;
    }

    public static int getIndexColorTheme() {
        return K9.getIndexColorTheme();
    }


    /**
     * Uses the same 5-minute margin as isExpiredToken, but compares with a strict greater-than. An
     * expiry of exactly now plus 300 s is therefore neither authorized nor expired.
     */
    public static boolean isOauthAuthorized(Context context, String accountName) {
        SharedPreferences prefSharedEmail = getPrefToken(context);
        long timeExpire = getTimeExpireTokenAccount(prefSharedEmail, accountName);
        long timeNowSeconds = (System.currentTimeMillis() / 1000) + 5 * 60;
        if (timeExpire > timeNowSeconds) {
            return true;
        }
        return false;
    }


    /**
     * Returns the absolute expiry in epoch seconds, or 0 when none is stored.
     */
    public static long getTimeExpireTokenGmailAccount(SharedPreferences prefSharedEmail, String account) {
        return prefSharedEmail.getLong(account + KEY_TIME_EXPIRE_TOKEN, 0);
    }

    private static String getRefreshTokenAccount(SharedPreferences prefSharedEmail, String account) {
        return prefSharedEmail.getString(account + KEY_REFRESH_TOKEN, null);
    }

    private static long getTimeExpireTokenAccount(SharedPreferences prefSharedEmail, String account) {
        return prefSharedEmail.getLong(account + KEY_TIME_EXPIRE_TOKEN, 0);
    }

    public static int getAccountType(SharedPreferences prefSharedEmail, String account){
        return prefSharedEmail.getInt(account + KEY_TYPE_ACCOUNT, TYPE_NONE);
    }


    public static void setAccountType( Context context, String account, int type){

        SharedPreferences prefSharedEmail = getPrefToken(context);
        prefSharedEmail.edit().putInt(account + KEY_TYPE_ACCOUNT, type).apply();

    }


    /**
     * Turns the relative lifetime into an absolute expiry. With the clock at 1000 s and
     * expiresInSeconds 3600, 4600 is stored. All four keys go in one apply(), which updates memory
     * at once and writes to disk in the background. Any earlier values for the account are
     * overwritten.
     */
    public static void setTokenForAccount( Context context, String account, String token, String refreshToken, long expiresInSeconds , int type){

        long expireT = (System.currentTimeMillis() / 1000) + expiresInSeconds;

        SharedPreferences prefSharedEmail = getPrefToken(context);
        prefSharedEmail.edit()
                .putString(account + KEY_TOKEN, token)
                .putString(account + KEY_REFRESH_TOKEN, refreshToken)
                .putLong(account + KEY_TIME_EXPIRE_TOKEN, expireT)
                .putInt(account + KEY_TYPE_ACCOUNT, type)
                .apply();


        // If the global token provider is the Android-account store, it also gets the new token
        // and expiry. Other provider types get nothing.
        OAuth2TokenProvider tp = Globals.getOAuth2TokenProvider();
        if (tp instanceof AndroidAccountOAuth2TokenStore) {
            ((AndroidAccountOAuth2TokenStore) tp).addAsyncAccountCredentials(account, token, expireT);
        }

    }



    /**
     * Removes only the four keys written by setTokenForAccount. The token provider store fed there
     * is not touched.
     */
    public static void removeAccount(Context context, String account) {

        SharedPreferences prefSharedEmail = getPrefToken(context);

        prefSharedEmail.edit()
                .remove(account + KEY_TOKEN)
                .remove(account + KEY_REFRESH_TOKEN)
                .remove(account + KEY_TIME_EXPIRE_TOKEN)
                .remove(account + KEY_TYPE_ACCOUNT)
                .apply();

    }



    /**
     * Keeps a launch count and the first-run time in milliseconds. If either key is missing, both
     * are reset to count 1 and the current time. Otherwise the count goes up by one, for example
     * from 4 to 5.
     */
    public static boolean updateCountLaunches(SharedPreferences prefs) {
        if (prefs.contains(key_first_run)
                && prefs.contains(key_run_count)) {
            long count = prefs.getLong(key_run_count, 0);
            {
                count = (1 + count);
                prefs.edit().putLong(key_run_count, count)
                        .apply();
            }
        } else {
            prefs.edit().putLong(key_run_count, 1)
                    .putLong(key_first_run, System.currentTimeMillis())
                    .apply();

        }

        return false;
    }

    /**
     * A null pref falls back to the general preferences file. An unknown purchase state reads as
     * false.
     */
    public static boolean isAppPurchased(final Activity activity, SharedPreferences pref){
        return (pref != null ? pref :
                App.getPref(activity)).
                getBoolean(App.KEY_APP_PURCHASED, false);
    }


    /**
     * Tokens live in their own file (PREFNAME_ATOMICGONZA_ACCOUNTS), kept apart from the general
     * settings file that getPref returns.
     */
    public static SharedPreferences getPrefToken( Context context){
        return SharedPreferencesHelper.getSharedPreferences(PREFNAME_ATOMICGONZA_ACCOUNTS, context);
    }

    public static SharedPreferences getPref(Context context){
        return SharedPreferencesHelper.getSharedPreferences(PREFNAME_ATOMICGONZA, context);
    }


    /**
     * Hashes the platform ANDROID_ID, which gives 32 uppercase hex characters.
     */
    public static String getDeviceID(Activity activity){
        String android_id = Settings.Secure.getString(activity.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        return MD5(android_id).toUpperCase();
    }

    /**
     * Hashes the string's bytes in the platform default charset. It returns lowercase hex, or null
     * if MD5 is unavailable.
     */
    public static String MD5(String text) {
        try {
            java.security.MessageDigest md = java.security.MessageDigest
                    .getInstance("MD5");
            byte[] array = md.digest(text.getBytes());
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < array.length; ++i) {
                // OR-ing in 0x100 forces three hex digits, and substring(1,3) keeps the last two.
                // Byte 0x0A becomes "10a" and then "0a", so every byte adds exactly two
                // characters.
                sb.append(Integer.toHexString((array[i] & 0xFF) | 0x100)
                        .substring(1, 3));
            }
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
        }
        return null;
    }

    /**
     * Hides the two error-log folders unless K9.DEBUG is set. Any other name, null included, is
     * enabled.
     */
    public static boolean isFolderEnabled( String folderName) {

        return K9.DEBUG || !(
                "Mail-Errors".equals(folderName)
                || "K9mail-errors".equals(folderName));

    }

    public static boolean isTimeToShowAds(SharedPreferences pref, int minNumberLaunches, long minDays ) {

        if ( minNumberLaunches == 0 || minDays == 0) {
            return true;
        }
            return true;
        }
}
