/*
 * Routes OAuth2 sign-in to a provider and hosts the browser dialog the providers share.
 * displayDialogOauth2 chooses Gmail, Microsoft or Yahoo from the address or from the account type
 * saved in App's token preferences, then opens that provider's dialog. getDialogBrowserOauth2
 * loads the authorize URL in a WebView and watches each navigation. When a URL starts with the
 * callback URI, it hands the URL and success callback to an Oauth2CallbackParser, then destroys
 * the view and dismisses the dialog. clearCookies removes the WebView cookies, for example to drop
 * a previous login.
 */
package mitalia.oauth;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mitalia.k9.R;
import com.mitalia.k9.activity.setup.AccountSetupBasics;

import mitalia.App;
import mitalia.GmailUtils;
import mitalia.MicrosoftUtils;
import mitalia.StatusBar;
import mitalia.YahooUtils;
import mitalia.activity.ActivityLoginScreen;

public class OauthUtils {

    public static boolean isOauthAccount(final String email) {
        // The email must not be null, because the matcher is applied to it directly. The address
        // must match the full address pattern and then any one of the three provider checks.
        return Patterns.EMAIL_ADDRESS.matcher(email).matches() && (GmailUtils.isSupported(email)|| MicrosoftUtils.isSupported(email) || YahooUtils.isSupported(email));


    }





    /**
     * Account types TYPE_GMAIL, TYPE_MICROSOFT and TYPE_YAHOO map to their providers; any other value
     * returns null.
     */
    public static AccountSetupBasics.Provider getProvider(Activity activity, int accountType){
        // Stays null for any type without a case, since the switch has no default.
        AccountSetupBasics.Provider p=null;
        switch(accountType){
            case App.TYPE_GMAIL:
            {
                p =  GmailUtils.getProvider(activity);
                break;
            }

            case App.TYPE_MICROSOFT:
            {
                p = MicrosoftUtils.getProvider(activity);
                break;
            }
            case App.TYPE_YAHOO:
            {
                p = YahooUtils.getProvider(activity);
                break;
            }


        }
        return p;


    }

    /**
     * Either a matching address or a saved account type selects a provider, tested in the order
     * Gmail, Microsoft, Yahoo. For example, a custom-domain address saved as TYPE_YAHOO opens the
     * Yahoo dialog. The Gmail path gets no success callback, only a flag telling whether the saved
     * type is already Gmail. A false return means no dialog was opened.
     */
    public static boolean displayDialogOauth2(Activity activity, String email, OauthUtils.ActivitySucessCallBack sucessCallback){


        SharedPreferences prefs = App.getPrefToken(activity);
        int accountType= App.getAccountType(prefs,email);

        boolean displayed = false;
        if(GmailUtils.isSupported(email) || accountType == App.TYPE_GMAIL) {
            GmailUtils.displayDialogOauth2(activity,email, accountType == App.TYPE_GMAIL);
            displayed =true;

        }
        else if(MicrosoftUtils.isSupported(email) || accountType == App.TYPE_MICROSOFT){

            MicrosoftUtils.displayDialogOauth2(activity, email, sucessCallback);
            displayed =true;
        } else if (YahooUtils.isSupported(email) || accountType == App.TYPE_YAHOO){
            YahooUtils.displayDialogOauth2(activity, email, sucessCallback);
            displayed = true;
        }
        return displayed;
    }
    public static boolean isOauth2Typed(final Activity act, final String account){
        SharedPreferences prefs = App.getPrefToken(act);
        int accountType= App.getAccountType(prefs,account);
        // Only the saved account type counts here; the address itself is not examined.
        return (accountType == App.TYPE_MICROSOFT || accountType == App.TYPE_GMAIL || accountType == App.TYPE_YAHOO);
    }
    public interface Oauth2CallbackParser{
        /**
         * Called once per dialog, when navigation reaches the callback URI. It receives the full
         * redirect URL.
         */
        public void parseUriCallback(Activity activity, String url, String callBackUri, ActivitySucessCallBack callBackSucess);

    }
    public interface ActivitySucessCallBack{
        /**
         * Receives the account address once a token has been stored under it; YandexUtils calls it
         * only after App.setTokenForAccount.
         */
        public void sucess(String account);
    }

    public static Dialog getDialogBrowserOauth2(final Activity act, final String url, final String callBackUri, final Oauth2CallbackParser parser, final ActivitySucessCallBack sucessCallback) {
        // Returns the dialog without showing it, although the URL starts loading immediately;
        // callers call show() themselves.
        final Dialog dialog = new Dialog(act, R.style.Theme_K9_Light_login);


        final WebView webView = new WebView(act);
        webView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        final WebSettings settings = webView.getSettings();
        settings.setLoadWithOverviewMode(true);
        settings.setSaveFormData(false);
        settings.setSavePassword(false);
        settings.setJavaScriptEnabled(true);

        // The title view is looked up lazily because it lives in the action bar, which is only set
        // up in onShow. For example, at 40% the title reads the wait string plus " 40%". At 100%
        // it switches to the page title, but only if one has already been received.
        webView.setWebChromeClient(new WebChromeClient() {
            TextView titleTv = null;
            String title = null;
            public void onProgressChanged(WebView view, int progress) {
                if (titleTv==null) titleTv = dialog.findViewById(R.id.textViewNewAccount);
                if (titleTv!=null){
                    if (progress==100 && title!=null){
                        titleTv.setText(title);
                    } else {
                        titleTv.setText(act.getString(R.string.wait) + " " + progress + "%");
                    }
                }
            }


            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                if (titleTv==null) titleTv = dialog.findViewById(R.id.textViewNewAccount);
                this.title = title;
            }
        });
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                // A failed page load shows the error description as the dialog title and leaves
                // the dialog open.
                dialog.setTitle(description);

            }

            // A prefix match, so "<callback>/#access_token=..." is caught. Progress is shown
            // before parsing because the parser may start network work that finishes after the
            // dialog closes. Returning true stops the WebView from loading the callback URL.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if ((!TextUtils.isEmpty(url)) && url.startsWith(callBackUri)) {
                    if (act instanceof ActivityLoginScreen){
                        ((ActivityLoginScreen)act).showProgress(true);
                    } else  if (act instanceof AccountSetupBasics){
                        ((AccountSetupBasics)act).showProgress(true);
                    }
                    parser.parseUriCallback(act, url, callBackUri, sucessCallback);
                    // The parser receives only the URL string, so the view can be destroyed right
                    // after it returns.
                    webView.destroy();
                    dialog.dismiss();
                    return true;

                }

                return false;


            }
        });
        webView.loadUrl(url);
        LinearLayout layout = new LinearLayout(act);
        layout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        layout.addView(webView);

        dialog.setContentView(layout);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {
                // Hides the overflow menu in the action bar that initializeActionBar sets up for
                // this dialog.
                AccountSetupBasics.initializeActionBar(act, ((Dialog)dialog).getActionBar()).findViewById(R.id.overflow_menu_bar).setVisibility(View.INVISIBLE);
                StatusBar.changeColor(act,((Dialog)dialog).getWindow(),((Dialog)dialog).getActionBar(), /*color*/ null);

            }
        });
        return dialog;
    }

    public static void clearCookies(Context context)
    {
        // From API 22, removal and flush go through CookieManager alone. Older versions clear
        // cookies inside a CookieSyncManager start/stop and then force a sync.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        } else
        {
            //noinspection deprecation
            CookieSyncManager cookieSyncMngr=CookieSyncManager.createInstance(context);
            cookieSyncMngr.startSync();
            CookieManager cookieManager=CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            cookieSyncMngr.stopSync();
            cookieSyncMngr.sync();
        }
    }

}
