/*
 * Runs the Yandex OAuth2 sign-in in the browser and keeps Yandex tokens. displayDialogOauth2
 * builds an authorize URI with response_type=token and opens it in the shared dialog from
 * OauthUtils. When the browser reaches the callback URI, the parser from getOauthCallBack passes
 * it to parseUriCallback, which reads access_token and expires_in. getUserEmail then asks Yandex
 * for the account address and stores the token under that address with App.setTokenForAccount
 * before calling the success callback. refreshAccessToken waits for a token refresh on the calling
 * thread, while queryAccessToken only posts asynchronously.
 */
package mitalia;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.StringRequest;
import com.mitalia.k9.R;
import com.mitalia.k9.activity.setup.AccountSetupBasics;
import com.mitalia.k9.helper.UrlEncodingHelper;

import mitalia.activity.ActivityLoginScreen;
import mitalia.oauth.OauthUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;


public class YandexUtils {


    /**
     * getOauthAuthorizeUri appends "redirect_uri=..." right after this value, so the trailing '?'
     * is what starts the query string.
     */
    public static final String addressAuthorize = "https://oauth.yandex.com/authorize?";
    /**
     * Default target of getUserEmail's GET when no implicitFlowUri is given; it holds the same URL
     * as the POST target below.
     */
    public static final String serverUpdatedGetEmailAddress = "https://passport.yandex.com/profile?";
    /**
     * POST target for both queryAccessToken and refreshAccessToken.
     */
    public static final String serverUpdatedPostCode = "https://passport.yandex.com/profile?";

    public static boolean isSupported(final String email) {
        if (email==null) return false;
        return (email.toLowerCase().contains("@yandex.")); //yandex.es, yandex.com, etc..
    }
    public static boolean isDomain(final String domain) {
        String email = "@"+domain;
        return isSupported(email);
    }

    public static boolean isValidAccount(final String email) {
        return (email!=null && Patterns.EMAIL_ADDRESS.matcher(email).matches() && isSupported(email));
    }

    /**
     * Queues an asynchronous POST that sends the code both as headers and as form fields, then
     * returns at once. The caller gets no result and no callback from it.
     */
    public static void queryAccessToken(final String access_code, final Context act){


        // Instantiate the RequestQueue.
        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                serverUpdatedPostCode, new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                JSONObject json = null;
                try {
                    json = new JSONObject(response);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                error.printStackTrace();
                // networkResponse is null when no HTTP reply arrived, as with timeouts or no
                // connection. In that case only the stack trace is printed.
                if (error.networkResponse!=null){
                    Log.e("AtomicGonza", "okAG ERROR CODE: "+error.networkResponse.statusCode+" data: "+new String(error.networkResponse.data)+" "+new Exception().getStackTrace()[0].toString());
                }
            }
        }){
            @Override
            public Map<String, String> getHeaders() {
                Map<String,String> map = new HashMap<String, String>();
                map.put("Authorization","Bearer "+access_code);
                map.put("Accept", "application/json");
                map.put("client_id", act.getString(R.string.oauth_yandex_id));
                map.put("client_secret",act.getString(R.string.oauth_yandex_secret));
                map.put("redirect_uri", act.getString(R.string.oauth_yandex_callback_uri));
                map.put("access_token",access_code);
                return map;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String,String> params = new HashMap<String,String>();
                params.put("client_id",act.getString(R.string.oauth_yandex_id));
                params.put("client_secret",act.getString(R.string.oauth_yandex_secret));
                params.put("access_token",access_code);
                params.put("grant_type","authorization_code");
                params.put("redirect_uri", act.getString(R.string.oauth_yandex_callback_uri));
                return params;
            }
        };

        RequestQueue queue = App.newRequestQueue(act);

        queue.add(stringRequest);

    }

    /**
     * Blocks the calling thread for up to 30 seconds and returns the new access token. It returns
     * null on timeout, network failure, unparsable JSON, an empty token, or a null account.
     */
    public static String refreshAccessToken(final String refreshToken, final Context act, final String account){


        // The future acts as both the success and the error listener, so get() below either
        // returns the body or throws.
        RequestFuture<String> future = RequestFuture.newFuture();
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                serverUpdatedPostCode, future, future) {

            @Override
            protected Map<String,String> getParams(){
                Map<String,String> params = new HashMap<>();
                params.put("client_id",act.getString(R.string.oauth_yandex_id));
                params.put("client_secret",act.getString(R.string.oauth_yandex_secret));
                params.put("redirect_uri", act.getString(R.string.oauth_yandex_callback_uri));
                // The refresh token sent here is stored again below as the account's refresh token.
                params.put("refresh_token",refreshToken);
                params.put("grant_type","refresh_token");

                return params;

            }
        };

        RequestQueue queue = App.newRequestQueue(act);
        queue.add(stringRequest);
        try {
            // A timeout throws TimeoutException and an HTTP or network error throws
            // ExecutionException; the catch below handles both.
            String response = future.get(30, TimeUnit.SECONDS);
            JSONObject json = new JSONObject(response);
            String access_token = json.getString("access_token");
            // With a null account the server's token is neither stored nor returned, and the
            // method returns null.
            if (!TextUtils.isEmpty(access_token) && account != null) {
                // json.getLong runs before the call, so a reply without expires_in throws
                // JSONException and nothing is stored.
                App.setTokenForAccount(act, account, access_token, refreshToken, json.getLong("expires_in"), App.TYPE_YANDEX);
                return access_token;
            }
        } catch (Exception e) {
            Log.e("AtomicGonza", "okAG ERRROR refreshing Token " + e.getMessage());
            e.printStackTrace();

        }
        return null;
    }


    /**
     * Sends an asynchronous GET. implicitFlowUri, when not null, replaces the default profile URL.
     * timeExpiration is stored unchanged with the token, and the success callback runs from
     * Volley's response listener.
     */
    public static void getUserEmail(final Activity act, final String access_code, final long timeExpiration, String implicitFlowUri, final OauthUtils.ActivitySucessCallBack sucessCallback){
        final String url = implicitFlowUri != null? implicitFlowUri : serverUpdatedGetEmailAddress;
        // Instantiate the RequestQueue.
        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                url, new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(String responseText) {
                try {
                    JSONObject response = new JSONObject(responseText);
                    String email=null;
                    if (response.has("default_email")){
                        email = response.getString("default_email");
                    } else if (response.has("emails")){
                        JSONObject emails = response.getJSONObject("emails");
                        if (emails!=null && emails.has("account")){
                            email = emails.getString("account");
                        }
                    }
                    // With no address found, neither the token is stored nor the callback invoked,
                    // and the user gets no message; the progress indicator is hidden.
                    if (!TextUtils.isEmpty(email)){
                        // The refresh token is stored as null because response_type=token returns
                        // only an access token.
                        App.setTokenForAccount(act,email,access_code,null,timeExpiration,App.TYPE_YANDEX);
                        sucessCallback.sucess(email);
                    } else if (act instanceof ActivityLoginScreen){
                        ((ActivityLoginScreen)act).showProgress(false);
                    }
                } catch (JSONException e) {
                    // For activities other than the login screen, a parse error is swallowed with
                    // no message.
                    if (act instanceof ActivityLoginScreen){
                        Toast.makeText(act,"Error "+e.getMessage(),Toast.LENGTH_SHORT).show();
                        ((ActivityLoginScreen)act).showProgress(false);
                    }

                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                if (error.networkResponse!=null){
                    Log.e("AtomicGonza", "okAG ERROR CODE: "+error.networkResponse.statusCode+" data: "+new String(error.networkResponse.data)+" "+new Exception().getStackTrace()[0].toString());
                }
                // Unlike the parse-error path, this toast is shown whatever the activity type.
                Toast.makeText(act,"Error "+error.getMessage(),Toast.LENGTH_LONG).show();
                if (act instanceof ActivityLoginScreen){
                    ((ActivityLoginScreen)act).showProgress(false);
                }
            }
        }){
            @Override
            public Map<String,String> getHeaders() {
                Map<String,String> map = new HashMap<String, String>();
                map.put("Authorization","Bearer "+access_code);
                map.put("Accept", "application/json");
                map.put("format", "json");
                map.put("oauth_token",access_code);
                map.put("client_id", act.getString(R.string.oauth_yandex_id));
                map.put("client_secret",act.getString(R.string.oauth_yandex_secret));
                map.put("redirect_uri", act.getString(R.string.oauth_yandex_callback_uri));
                map.put("access_token",access_code);
                return map;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String,String> params = new HashMap<String,String>();
                params.put("Authorization","Bearer "+access_code);
                params.put("Accept", "application/json");
                params.put("client_id",act.getString(R.string.oauth_yandex_id));
                params.put("client_secret",act.getString(R.string.oauth_yandex_secret));
                params.put("redirect_uri", act.getString(R.string.oauth_yandex_callback_uri));
                params.put("access_token",access_code);
                params.put("format", "json");
                params.put("oauth_token",access_code);
                return params;
            }
        };
        RequestQueue queue = App.newRequestQueue(act);

        // The progress indicator is shown before the request is queued; a failed request or a
        // reply without an address hides it again.
        if (act instanceof ActivityLoginScreen){
            ((ActivityLoginScreen)act).showProgress(true);
        }
        queue.add(stringRequest);

    }

    /**
     * The callback carries its values in the fragment. For example,
     * "<callback>/#access_token=abc&expires_in=3600" becomes
     * "<callback>/q?access_token=abc&expires_in=3600", so getQueryParameter returns "abc" and
     * "3600".
     */
    public static void parseUriCallback(Activity activity, String url, String callBackUri, OauthUtils.ActivitySucessCallBack back){
        // The token comes in the URI fragment; turn it into a query so it can be read as parameters
        if (url.contains(activity.getString(R.string.oauth_yandex_callback_uri)+"/#")){
            url = url.replace(activity.getString(R.string.oauth_yandex_callback_uri)+"/#", activity.getString(R.string.oauth_yandex_callback_uri)+"/q?");
        }
        Uri uri = Uri.parse(url);
        if (uri!=null) {
            String code = uri.getQueryParameter("access_token");
            String expires_in = uri.getQueryParameter("expires_in");
            // Both values must be present. Long.parseLong throws out of this method if expires_in
            // is not a decimal number.
            if (code != null && expires_in!=null ) {
                // The address lookup goes to the login info endpoint, with the token in the query.
                // The default profile URL is not used on this path.
                getUserEmail(activity, code, Long.parseLong(expires_in), "https://login.yandex.ru/info?format=json&oauth_token="+code, back);
                if (activity instanceof ActivityLoginScreen){
                }
            } else {
                // Shows the whole callback URI in the toast when access_token or expires_in is
                // missing.
                Toast.makeText(activity,"Error "+uri.toString(),Toast.LENGTH_SHORT).show();

            }
        }

    }

    public static String getOauthAuthorizeUri(Activity activity, String login_hint) {
        String uri = addressAuthorize +
                "redirect_uri=" + getOauthCallBackUri(activity)+
                "&" + "response_type=token"+
                "&" + "client_id="+ activity.getString(R.string.oauth_yandex_id)+
                (login_hint!=null ? ("&login_hint="+UrlEncodingHelper.encodeUtf8(login_hint)):"")
                ;
        return uri;

    }

    /**
     * The same string marks the redirect in the dialog's URL check and in the fragment rewrite in
     * parseUriCallback, so all three must agree.
     */
    public static String getOauthCallBackUri(Activity activity) {
        return activity.getString(R.string.oauth_yandex_callback_uri);
    }

    /**
     * Adapts parseUriCallback to the interface that the shared browser dialog calls.
     */
    public static OauthUtils.Oauth2CallbackParser getOauthCallBack() {
        return new OauthUtils.Oauth2CallbackParser() {
            @Override
            public void parseUriCallback(Activity activity, String url, String callBackUri, OauthUtils.ActivitySucessCallBack callBackSucess) {
                YandexUtils.parseUriCallback(activity, url, callBackUri, callBackSucess);
            }
        };

    }

    /**
     * Builds the dialog and shows it at once. The success callback is passed through the dialog
     * and parser to getUserEmail, which calls it only after storing the token.
     */
    public static void displayDialogOauth2(Activity activity, String login_hint, OauthUtils.ActivitySucessCallBack sucessCallback){

        OauthUtils.getDialogBrowserOauth2(activity, getOauthAuthorizeUri(activity,login_hint)/*url*/,getOauthCallBackUri(activity), YandexUtils.getOauthCallBack(), sucessCallback).show();


    }

    /**
     * Always looks up the provider for "yandex.com", whatever domain the address uses, for example
     * yandex.ru.
     */
    public static AccountSetupBasics.Provider getProvider(Activity activity){
        return  AccountSetupBasics.findProviderForDomain(activity, "yandex.com", false);

    }

}
