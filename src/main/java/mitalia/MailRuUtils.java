/*
 * Helpers for Mail.Ru accounts: an address check, an in-app WebView login, and the OAuth2 calls to
 * the connect.mail.ru token endpoint. displayDialogOauth2 loads the authorization page in a
 * full-screen dialog and uses isCallbackUrl to catch the redirect to the configured callback URI.
 * It passes that redirect to parseUriCallback, which posts the code in queryAccessToken.
 * refreshAccessToken renews a token synchronously and stores it with the Mail.Ru account type.
 * getUserEmail reads the address from a profile response and stores the token set, and
 * displayDialogWebView reuses the same dialog setup to show any URL or HTML.
 */
package mitalia;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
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

import mitalia.activity.ActivityLoginScreen;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class MailRuUtils {

    /**
     * Base of the authorization page. It ends in "?", so query parameters are appended straight
     * after it.
     */
    public static final String serverUpdatedAddressAuthorize = "https://connect.mail.ru/oauth/authorize?";
    /**
     * Token endpoint shared by the code exchange and the refresh.
     */
    public static final String serverUpdatedPostCode = "https://connect.mail.ru/oauth/token";
    public static final String serverUpdatedGetEmailAddress = "";
    /**
     * Space-separated scope list, appended to the authorize URL as it is, without encoding.
     */
    public static final String serverUpdatedScopes="widget messages mail";
    /**
     * Computed once, when the class loads, from a fixed prefix and a random long, so its value
     * differs between process runs.
     */
    public final static String serverUpdatedNonceString = "abracadabra_Str"+new Random().nextLong();

    public static boolean ismailruAccount(String email){
      if (Patterns.EMAIL_ADDRESS.matcher(email).matches()){
          email = email.toLowerCase();
          if (email.endsWith("@mailru.com")) return true;
          if (email.endsWith("@mailru.es")) return true;
          return false;
      }
      return false;
    }


    /**
     * Posts the authorization code as a form to the token endpoint, with the callback URI as
     * redirect_uri; that value has to match the one used on the authorize page. A successful
     * response is parsed for access_token and the receipt is logged. On failure, the status and
     * body are logged, shown in a dialog and passed to FilesUtils when there is an HTTP reply;
     * otherwise only the message is shown.
     */
    public static void queryAccessToken(String code, final Activity act){

        StringRequest sr = new StringRequest(Request.Method.POST,serverUpdatedPostCode,
                new Response.Listener<String>(){
                    @Override
                    public void onResponse(String response){
                        try {
                            // A response without access_token throws JSONException, which is only
                            // printed.
                            JSONObject jsonObject = new JSONObject(response);
                            String accesToken = jsonObject.getString("access_token");
                            Log.e("AtomicGonza","okAG REsponse received "+new Exception().getStackTrace()[0].toString());
                        }catch (JSONException e){
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener(){
                    @Override
                    public void onErrorResponse(VolleyError error){
                        error.printStackTrace();
                        // networkResponse is null when no HTTP reply arrived, for example on a
                        // timeout or with no connection, so only the exception message is
                        // available.
                        if (error.networkResponse!=null){
                            String data = new String(error.networkResponse.data);
                            Log.e("AtomicGonza", "okAG ERROR CODE: "+error.networkResponse.statusCode+" data: "+data+" "+new Exception().getStackTrace()[0].toString());
                            Dialogs.show(act,"Error token "+error.networkResponse.statusCode);
                            FilesUtils.saveStringToPublicFile("errorAkMail","AkMAil",data);
                        }else{
                            Dialogs.show(act,"Error token "+error.getMessage());
                        }
                    }
                }
        ){
            @Override
            public Map<String, String> getHeaders() {
                // Declares a form-encoded body and accepts any response type.
                Map<String, String> params = new HashMap<String, String>();
                params.put("Accept", "*/*");
                params.put("Content-Type", "application/x-www-form-urlencoded");
                return params;
            }
            @Override
            protected Map<String,String> getParams(){

                Map<String,String> params = new HashMap<String, String>();
                // Authorization-code grant: the code from the redirect, the client credentials,
                // and the same callback URI used on the authorize step.
                params.put("client_id", act.getString(R.string.oauth_mailru_id));
                params.put("client_secret", act.getString(R.string.oauth_mailru_secret));
                params.put("code", code);
                params.put("grant_type", "authorization_code");
                params.put("redirect_uri", act.getString(R.string.oauth_mailru_callback_uri));
                return params;
            }
        };
        RequestQueue requestQueue = App.newRequestQueue(act);
        requestQueue.add(sr);
    }

/**
 * Blocking, like the Google refresh: it waits up to 30 seconds and must run off the main thread.
 * It returns null on any failure. Tokens are stored with account type TYPE_MAILRU, where the Google
 * flow uses TYPE_GMAIL.
 */
public static String refreshAccessToken(String refreshStr, final Context act, final String mailAddress) {
    RequestFuture<String> future = RequestFuture.newFuture();
    String url = serverUpdatedPostCode;
    // The future is both the success and the error listener, so a failed request reaches the catch
    // below as an exception thrown by get().
    StringRequest sr = new StringRequest(Request.Method.POST, url, future, future) {
        @Override
        protected Map<String, String> getParams() {

            Map<String, String> params = new HashMap<>();
            params.put("client_id", act.getString(R.string.oauth_mailru_id));
            params.put("client_secret", act.getString(R.string.oauth_mailru_secret));
            // Unlike the Google refresh, this grant also sends redirect_uri.
            params.put("redirect_uri", act.getString(R.string.oauth_mailru_callback_uri));
            params.put("refresh_token", refreshStr);
            params.put("grant_type", "refresh_token");
            return params;
        }
    };
    RequestQueue requestQueue = App.newRequestQueue(act);
    requestQueue.add(sr);

    try {
        final String response = future.get(30, TimeUnit.SECONDS); // Blocks for at most 30 seconds.
        // A non-JSON body, a missing access_token or a missing expires_in throws, and the method
        // then returns null.
        JSONObject jsonObject = new JSONObject(response);
        String accesToken = jsonObject.getString("access_token");
        // An empty token or a null mailAddress skips storage and falls through to return null
        // without a log line.
        if (!TextUtils.isEmpty(accesToken) && mailAddress != null) {
            App.setTokenForAccount(act, mailAddress,
                    accesToken, refreshStr, jsonObject.getLong("expires_in"), App.TYPE_MAILRU);
            return accesToken;
        }
    } catch (Exception e) {
        Log.e("AtomicGonza", "okAG ERRROR refreshing Token " + e.getMessage());
        e.printStackTrace();
    }
    return null;
}
    /**
     * Requests the profile with the access token in a Bearer header. The address is taken from a
     * top-level EmailAddress field or from emails.account, then stored with the Mail.Ru type and
     * passed to the login screen. When neither is present, nothing is stored and the user sees
     * nothing.
     */
    public static void getUserEmail(final Context act,final String accesToken,final String refreshToken,final long expires_in){
        String url = serverUpdatedGetEmailAddress;
        StringRequest sr = new StringRequest(Request.Method.GET,url,
                new Response.Listener<String>(){
                    @Override
                    public void onResponse(String response){
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            String emailAddress=null;
                            // EmailAddress takes precedence when both forms are present. For
                            // example, {"emails":{"account":"a@b"}} with no EmailAddress gives
                            // "a@b".
                            if (jsonObject.has("EmailAddress")){
                                emailAddress = jsonObject.getString("EmailAddress");
                            }else if (jsonObject.has("emails")){
                                JSONObject other = jsonObject.getJSONObject("emails");
                                if (other!=null) {
                                    if (other.has("account")) {
                                        emailAddress = other.getString("account");
                                    }
                                }
                            }
                            // Storage and the login-screen notice happen only for a non-empty
                            // address; the login screen is told only when act is one.
                            if (!TextUtils.isEmpty(emailAddress)){
                                App.setTokenForAccount(act,emailAddress,
                                        accesToken,refreshToken,expires_in,App.TYPE_MAILRU);
                                if (act instanceof ActivityLoginScreen) ((ActivityLoginScreen)act).onEmailTokenReady(emailAddress);
                            }

                        }catch (JSONException e){
                            if (act instanceof ActivityLoginScreen)Toast.makeText(act, "Error " + e.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener(){
                    @Override
                    public void onErrorResponse(VolleyError error){
                        error.printStackTrace();
                        if (error.networkResponse!=null){
                            Log.e("AtomicGonza", "okAG ERROR CODE: "+error.networkResponse.statusCode+" data: "+new String(error.networkResponse.data)+" "+new Exception().getStackTrace()[0].toString());
                        }
                        // Shown as a long toast for any context, after the status and body are
                        // logged when an HTTP reply exists.
                        Toast.makeText(act, "Error " + error.getMessage(),Toast.LENGTH_LONG).show();
                    }
                }
        ){
            @Override
            public Map<String, String> getHeaders() {

                // The Bearer header carries the access token; the Accept value asks for JSON
                // without OData metadata.
                Map params = new HashMap<>();
                params.put("Authorization", "Bearer " + accesToken);
                params.put("Accept", "application/json; odata.metadata=none");
                return params;

            }
            @Override
            protected Map<String,String> getParams(){
                Map params = new HashMap<>();
                params.put("Authorization", "Bearer " + accesToken);
                params.put("Accept", "application/json");
                return params;
            }
        };
        RequestQueue requestQueue = App.newRequestQueue(act);
        requestQueue.add(sr);
    }
    /**
     * Reads code from the redirect URL and starts the token exchange. A redirect without code,
     * such as one carrying an OAuth error parameter, shows the whole URL in a dialog.
     */
    public static void parseUriCallback(Activity activity,String uriData){
        Uri uri = Uri.parse(uriData);
        if (uri != null){
            String code = uri.getQueryParameter("code");
            if (code!=null){
                queryAccessToken(code,activity);
            }else{
                Dialogs.show(activity,"Error "+uri.toString());
            }
        }else{
            Dialogs.show(activity,"Error null uriData callback");
        }
    }



    private static boolean isCallbackUrl(String url, String callbackUri) {
        Uri target = Uri.parse(url);
        Uri callback = Uri.parse(callbackUri);
        // A relative URL has no scheme and is rejected before equalsIgnoreCase is called.
        return target.getScheme() != null
                && target.getScheme().equalsIgnoreCase(callback.getScheme())
                && TextUtils.equals(target.getEncodedAuthority() == null ? null : target.getEncodedAuthority().toLowerCase(),
                        callback.getEncodedAuthority() == null ? null : callback.getEncodedAuthority().toLowerCase())
                && TextUtils.equals(TextUtils.isEmpty(target.getPath()) ? "/" : target.getPath(),
                        TextUtils.isEmpty(callback.getPath()) ? "/" : callback.getPath());
    }

    //Oauth2 sync
    public static void displayDialogOauth2(final Activity act) {
        // The login runs in a full-screen dialog that holds a WebView. The redirect is caught in
        // shouldOverrideUrlLoading, so the callback URL is never loaded as a page.
        final Dialog dialog = new Dialog(act, android.R.style.Theme);
        final WebView wv = new WebView(act);
        wv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        // Cache and history are cleared, and saving of form data and passwords is turned off, so
        // earlier sessions leave no stored page data in this view.
        wv.clearCache(true);
        wv.clearHistory();
        WebSettings webSettings = wv.getSettings();
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setSaveFormData(false);
        webSettings.setSavePassword(false);
        webSettings.setJavaScriptEnabled(true);
        wv.setWebChromeClient(new WebChromeClient() {
            // Holds the last page title, so the dialog can switch back to it when loading reaches
            // 100% after showing progress.
            String title="";
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // At 40% the title reads "wait 40%"; at 100% the stored page title is restored.
                if (newProgress == 100){
                    dialog.setTitle(title);
                }else{
                    dialog.setTitle("wait "+newProgress+"%");
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                dialog.setTitle(title);
                this.title = title;
            }

        });
        wv.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // The error description replaces the title, and the dialog stays open.
                dialog.setTitle(description);
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Intercept the OAuth redirect carrying the authorization code
                if (!TextUtils.isEmpty(url)
                        && isCallbackUrl(url, act.getString(R.string.oauth_mailru_callback_uri))) {
                    // The code is handed on first; then the WebView is destroyed and the dialog
                    // closed. Returning true stops the WebView from loading the redirect URL.
                    parseUriCallback(act, url);
                    wv.destroy();
                    dialog.dismiss();
                    return true;
                } else {
                    Log.e("AtomicGonza", "okAG uriCallback "+url+" " + new Exception().getStackTrace()[0].toString());
                    // Returning false lets the WebView load every other URL itself, such as pages
                    // of the login form.
                    return false;
                }
            }
        });
        // Starts the authorization-code flow with the configured callback as redirect_uri. The
        // parameters are joined without URL encoding.
        wv.loadUrl((serverUpdatedAddressAuthorize+ "redirect_uri="+act.getString(R.string.oauth_mailru_callback_uri)
            +"&response_type=code&client_id=YOUR_MAILRU_CLIENT_ID&scope="+serverUpdatedScopes+"&display=mobile"));

        // The WebView goes inside a LinearLayout so that both fill the dialog.
        LinearLayout ll = new LinearLayout(act);
        ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        ll.addView(wv);
        dialog.setContentView(ll);
        dialog.show();
    }
    /**
     * The same full-screen WebView dialog as the login, used only for viewing: it loads url when
     * that is non-null and renders dataHtml otherwise. Navigation is never intercepted.
     */
    public static void displayDialogWebView(Activity activity,String url,String dataHtml) {
        final Dialog dialog = new Dialog(activity, android.R.style.Theme);
        final WebView wv = new WebView(activity);
        wv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        wv.clearCache(true);
        wv.clearHistory();
        WebSettings webSettings = wv.getSettings();
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setSaveFormData(false);
        webSettings.setSavePassword(false);
        webSettings.setJavaScriptEnabled(true);
        wv.setWebChromeClient(new WebChromeClient() {
            String title="";

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (newProgress == 100){
                    dialog.setTitle(title);
                }else{
                    dialog.setTitle("wait "+newProgress+"%");
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                dialog.setTitle(title);
                this.title = title;
            }

        });
        wv.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                dialog.setTitle(description);
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Returning false lets every link load inside this WebView.
                    return false;
            }
        });
        if(url!=null) {
            wv.loadUrl(url);
        }else{
            // Used only when url is null; dataHtml is rendered as HTML with UTF-8 encoding.
            wv.loadData(dataHtml, "text/html", "UTF-8");
        }

        LinearLayout ll = new LinearLayout(activity);
        ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        ll.addView(wv);
        dialog.setContentView(ll);
        dialog.show();
    }


    /**
     * The same two hooks as the Google helper's callback interface, declared separately here.
     */
    public interface CallBackAccessToken {
        void sucess();

        void error(String errorText);
    }

}
