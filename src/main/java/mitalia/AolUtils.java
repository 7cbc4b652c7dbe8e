/*
 * Runs an OAuth2 authorization-code login for mail accounts and keeps the tokens it gets.
 * displayDialogOauth2 opens a full-screen WebView on the authorize endpoint and watches each
 * navigation for the callback URI. When it sees it, parseUriCallback takes the code and
 * queryAccessToken posts it to the token endpoint. getUserEmail and refreshAccessToken use a
 * bearer token to look up the account address, or trade a refresh token for a new one, and store
 * the result through App.setTokenForAccount. All requests read their endpoints by position from
 * serverAddress, and each one runs on its own short-lived Volley queue from App.newRequestQueue.
 */
package mitalia;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.StringRequest;
import com.mitalia.k9.R;
import com.mitalia.k9.activity.setup.AccountSetupBasics;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import mitalia.activity.ActivityLoginScreen;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class AolUtils {

    public static final boolean isOauth2Supported = false;
    public static final String serverUpdatedPostCode = " https://api.login.yahoo.com/oauth2/get_token";
    public static final String serverUpdatedAddressAuthorize = " https://api.screenname.aol.com/auth/authorize?";
    public static final String serverUpdatedGetEmailAddress = "https://outlook.office.com/api/v2.0/me";
    public static final String serverUpdatedScopes = "mail-x";
    /**
     * Nonce sent with the authorize request: a fixed prefix plus a random long picked once when
     * the class loads, so every dialog opened in one process sends the same value.
     */
    public static final String serverUpdatedNonceString = "abracadabra_Str" + new SecureRandom().nextLong();
    /**
     * The methods here read this array by index: 0 is the authorize URL, 1 the token endpoint, 2
     * the address-lookup endpoint and 3 the scope. Reordering it changes which server each request
     * hits.
     */
    public static final String[] serverAddressUpdated = {serverUpdatedAddressAuthorize, serverUpdatedPostCode, serverUpdatedGetEmailAddress, serverUpdatedScopes};

    /**
     * Refers to the same array object as serverAddressUpdated, not a copy.
     */
    public static final String[] serverAddress = AolUtils.serverAddressUpdated;


    /**
     * Finds the provider settings for the fixed domain literal, passing false as the third
     * argument of findProviderForDomain.
     */
    public static AccountSetupBasics.Provider getProvider(Activity activity){
        return AccountSetupBasics.findProviderForDomain(activity, "aol.com", false);
    }

    /**
     * Checks only the prefix: "aol.com" and "aol.co.uk" both pass, "mail.aol.com" does not, and
     * null gives false.
     */
    public static boolean isDomain(String domain){
        return domain!=null && domain.startsWith("aol.");            }


    public static boolean isYahooAccount(String login){

        if (android.util.Patterns.EMAIL_ADDRESS.matcher(login).matches()) {
            login = login.toLowerCase();
            if (login.endsWith("@yahoo.com") || login.endsWith("@yahoo.es")) {
                return true;
            }
        }

        return false;
    }



    /**
     * Exchanges an authorization code for tokens without blocking. The parsed access token is
     * not stored, and a failure shows a toast.
     */
    public static void queryAccessToken(final String code, final Context act) {

        StringRequest req = new StringRequest(Request.Method.POST,
                serverAddress[1], new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jObject = new JSONObject(response);
                    String accessToken = jObject.getString("access_token");
                    Log.e("ExampleDev", "okAG REsponse received " +new Exception().getStackTrace()[0].toString());

                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(act, "Error " + e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network, timeout and HTTP-status failures land here, on the main thread, so a
                // toast can be shown directly.
                Toast.makeText(act, "Error " + error.getMessage(), Toast.LENGTH_SHORT).show();
            }


        }) {
            @Override
            protected Map<String, String> getParams() {

                // Volley sends these pairs as a form-encoded POST body. The code is single-use,
                // and redirect_uri must equal the one sent by displayDialogOauth2.
                Map<String, String> params = new HashMap<String, String>();
                params.put("client_id", act.getString(R.string.oauth_yahoo_id));
                params.put("client_secret", act.getString(R.string.oauth_yahoo_secret));
                params.put("code", code);
                params.put("grant_type", "authorization_code");
                params.put("redirect_uri", act.getString(R.string.oauth_yahoo_callback_uri));

                return params;
            }


        };

        // A new RequestQueue is made per call; it stops once the request has finished.
        RequestQueue requestQueue = App.newRequestQueue(act);
        requestQueue.add(req);

    }

    /**
     * Blocking refresh. It posts the refresh-token grant and waits for the reply, so it must run
     * off the main thread, where Volley delivers its results. It returns the new access token, or
     * null on timeout, network or JSON failure, an empty token, or a null accountNameInApp. In
     * that last case the server is still called, but nothing is stored.
     */
    public static String refreshAccessToken(final String refreshToken, final Context act, String accountNameInApp) {

        // The future is both the success and the error listener, so get() returns the body or
        // throws whatever error Volley reported.
        RequestFuture<String> future = RequestFuture.newFuture();
        StringRequest req = new StringRequest(Request.Method.POST,
                serverAddress[1], future, future) {
            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<String, String>();
                params.put("client_id", act.getString(R.string.oauth_yahoo_id));
                params.put("client_secret", act.getString(R.string.oauth_yahoo_secret));
                params.put("redirect_uri", act.getString(R.string.oauth_yahoo_callback_uri));
                params.put("refresh_token", refreshToken);
                params.put("grant_type", "refresh_token");

                return params;
            }


        };

        RequestQueue requestQueue = App.newRequestQueue(act);
        requestQueue.add(req);


        try {
            // Waits at most 30 seconds. Past that, a TimeoutException is thrown and caught below,
            // and the method returns null.
            String jsonString = future.get(30, TimeUnit.SECONDS);

            JSONObject jObject = new JSONObject(jsonString);
            String accessToken = jObject.getString("access_token");

            // The refresh token passed in is stored again, so it stays valid for the next refresh.
            // An expires_in of 3600 is saved as now plus 3600 seconds. The TYPE_YAHOO tag is what
            // makes App.getTokenForAccount send this account's later refreshes to its TYPE_YAHOO
            // branch.
            if (!TextUtils.isEmpty(accessToken) && accountNameInApp != null) {
                App.setTokenForAccount(act, accountNameInApp, accessToken, refreshToken, jObject.getLong("expires_in"), App.TYPE_YAHOO);
                return accessToken;
            }

        } catch (Exception e) {
            Log.e("ExampleDev", "okAG ERRROR refreshing Token " + e.getMessage());
            ThrowableExtension.printStackTrace(e);
        }

        return null;
    }


    /**
     * Asks the lookup endpoint who owns accessToken, then stores all three token values under that
     * address. expiresIn is the lifetime in seconds, not an absolute time. If the context is the
     * login screen, it is told which address was set up.
     */
    public static void getUserEmail(final Context act, final String accessToken, final String refreshToken, final long expiresIn){

        StringRequest req = new StringRequest(Request.Method.GET,
                serverAddress[2], new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {


                try {

                    // Two reply shapes are accepted: a top-level EmailAddress string, or an emails
                    // object holding an account field. If neither is present, userAccount stays
                    // null and nothing is stored or reported.
                    JSONObject jObject = new JSONObject(response);
                    String userAccount = null;

                    //check if ms format:
                    if (jObject.has("EmailAddress")) {
                        userAccount = jObject.getString("EmailAddress");
                        //check if yahoo format:
                    } else if (jObject.has("emails")) {
                        JSONObject objEmails = jObject.getJSONObject("emails");
                        if (objEmails != null && objEmails.has("account")) {
                            userAccount = objEmails.getString("account");
                        }
                    }

                    // An empty or missing address stops the flow silently, with no toast and no
                    // callback.
                    if (!TextUtils.isEmpty(userAccount)) {
                        App.setTokenForAccount(act, userAccount, accessToken, refreshToken, expiresIn, App.TYPE_YAHOO);

                        // Other contexts only get the token saved. The login screen is the only
                        // caller told to continue.
                        if (act instanceof ActivityLoginScreen) {
                            ((ActivityLoginScreen) act).onEmailTokenReady(userAccount);
                        }

                    }


                } catch (JSONException e) {
                    // A reply that is not valid JSON, or whose emails member is not an object,
                    // ends up here. The toast is shown only for the login screen.
                    if (act instanceof ActivityLoginScreen) {
                        Toast.makeText(act, "Error " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ThrowableExtension.printStackTrace(error);

                // networkResponse is null when no HTTP reply arrived, for example on a timeout or
                // no connection, so status and body are logged only when one exists.
                if (error.networkResponse != null)
                    Log.e("ExampleDev", "okAG ERROR CODE: " + error.networkResponse.statusCode +
                            " data: " + new String(error.networkResponse.data) + " " + new Exception().getStackTrace()[0].toString());

                Toast.makeText(act, "Error " + error.getMessage(), Toast.LENGTH_LONG).show();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                // The bearer header carries the token. The odata.metadata=none Accept value asks
                // for a plain JSON body without metadata fields.
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + accessToken);
                headers.put("Accept", "application/json; odata.metadata=none");
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + accessToken);
                headers.put("Accept", "application/json");

                return headers;
            }
        };

        RequestQueue requestQueue = App.newRequestQueue(act);
        requestQueue.add(req);

    }

    /**
     * Takes the full callback URL caught by the WebView. If it has a code query parameter, cookies
     * are cleared and the code is exchanged. Otherwise the whole URL, which then carries the
     * server's error parameters, is shown in a toast.
     */
    public static void parseUriCallback( Activity act, String uriString){

        Uri uri = Uri.parse(uriString);

        if(uri!=null ){
            String code = uri.getQueryParameter("code");

            if(code!=null){
                // Cookies are cleared before the exchange, so the next login dialog starts without
                // the session just used.
                clearCookies(act);
                queryAccessToken(code, act);
            }else{
                //error from uri:
                Toast.makeText(act, "Error " + uri.toString(), Toast.LENGTH_SHORT).show();

            }
        }
    }

        /**
         * Removes every WebView cookie of the app, not just those of the login site.
         */
        public static void clearCookies(Context context){
            // From API 22 on, CookieManager alone removes and flushes cookies. Older versions need
            // CookieSyncManager to be created and synced around the removal calls.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                CookieManager.getInstance().removeAllCookies(null);
                CookieManager.getInstance().flush();
            } else {
                CookieSyncManager cookieSyncMngr=CookieSyncManager.createInstance(context);
                cookieSyncMngr.startSync();
                CookieManager cookieManager=CookieManager.getInstance();
                cookieManager.removeAllCookie();
                cookieManager.removeSessionCookie();
                cookieSyncMngr.stopSync();
                cookieSyncMngr.sync();
            }
        }

    /**
     * Shows the login page in a full-screen dialog. The page sees no saved cache, history or form
     * data, and has JavaScript on because login pages need it. The dialog title shows load
     * progress or the page title, and the dialog closes itself once the server redirects to the
     * callback URI.
     */
    public static void displayDialogOauth2(final Activity act) {

        final String callBackUri = act.getString(R.string.oauth_yahoo_callback_uri);

        final Dialog dialog = new Dialog(act, android.R.style.Theme);

        WebView webView = new WebView(act);
        webView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Clearing cache and history keeps an earlier login's pages from being reused.
        webView.clearCache(true);
        webView.clearHistory();


        WebSettings webSettings = webView.getSettings();

        webSettings.setLoadWithOverviewMode(true);

        // Stops the WebView from offering to save the typed credentials.
        webSettings.setSaveFormData(false);
        webSettings.setSavePassword(false);
        webSettings.setJavaScriptEnabled(true);

        webView.setWebChromeClient(new WebChromeClient() {
            // Remembers the last page title, so the title can be put back when a load reaches 100
            // percent after the progress text replaced it.
            String title = "";

            @Override
            public void onProgressChanged(WebView view, int newProgress) {

                // Between page loads the title reads, for example, "wait 40%". At 100 it goes back
                // to the stored page title.
                if (newProgress == 100) {
                    dialog.setTitle(title);
                } else {
                    dialog.setTitle("wait " + newProgress + "%");
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String myTitle) {
                super.onReceivedTitle(view, myTitle);
                dialog.setTitle(myTitle);
                title = myTitle;
            }
        });


        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedError(WebView wView, int errorCode, String description,
                                        String failingUrl) {

                dialog.setTitle(description);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // A prefix match is used because the redirect adds query parameters such as code
                // after the callback URI.
                if (!TextUtils.isEmpty(url) && url.startsWith(callBackUri)) {

                    AolUtils.parseUriCallback(act, url);

                    // Returning true stops the WebView from loading the callback URI itself. The
                    // view and dialog are torn down, since the flow continues in parseUriCallback.
                    webView.destroy();
                    dialog.dismiss();
                    return true;
                } else {
                    Log.e("ExampleDev", "okAG uriCallback " + url + " " + new Exception().getStackTrace()[0].toString());

                }

                // False lets the WebView load every other URL itself, so the login site can move
                // between its own pages.
                return false;
            }
        });

        // Builds the authorize request: a code response type, the client id and callback URI from
        // resources, the scope from the endpoint array and the per-process nonce.
        webView.loadUrl(serverUpdatedAddressAuthorize
                + "redirect_uri=" + callBackUri
                + "&response_type=code"
                + "&client_id=" + act.getString(R.string.oauth_yahoo_id)
                + "&scope=" + AolUtils.serverUpdatedScopes
                + "&nonce=" + serverUpdatedNonceString
        );

        LinearLayout layout = new LinearLayout(act);
        layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));


        layout.addView(webView);
        dialog.setContentView(layout);
        dialog.show();
    }


    /**
     * Callback pair: one method for success and one carrying an error message.
     */
    public interface CallBackAccessToken {
        void sucess();
        void error(String message);
    }
}
