/*
 * Runs an OAuth2 authorization-code login with a fixed web provider and stores the resulting
 * tokens for the mail account. displayDialogOauth2 opens the authorize URL in a browser dialog,
 * and the redirect goes to parseUriCallback, which takes out the code. queryAccessToken then
 * trades the code for tokens, and getUserEmail reads the user profile to find the address before
 * saving the tokens through App and telling the login screen. refreshAccessToken later trades a
 * stored refresh token for a new access token, waiting for the answer. Each HTTP call gets its own
 * Volley queue from App, and endpoints are read by position from serverAddress.
 */
package mitalia;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.StringRequest;
import com.mitalia.k9.R;
import com.mitalia.k9.activity.setup.AccountSetupBasics;
import com.mitalia.k9.helper.UrlEncodingHelper;

import mitalia.activity.ActivityLoginScreen;
import mitalia.oauth.OauthUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YahooUtils {

    public final static String serverUpdatedAddressAuthorize = "https://api.login.yahoo.com/oauth2/request_auth?";
    public final static String serverUpdatedPostCode = " https://api.login.yahoo.com/oauth2/get_token";
    public final static String serverUpdatedGetEmailAddress = "https://social.yahooapis.com/v1/user/me/profile?format=json";
    public final static String serverUpdatedScopes = "sdct-w mail-x";

    public final static String serverUpdatedNonceString = "abracadabra_Str" + new Random().nextLong();




    /**
     * Callers read this array by position: 0 is the authorize URL prefix, 1 is the token endpoint,
     * 2 is the profile endpoint and 3 is the scope list. Reordering it changes every request.
     */
    public final static String[] serverAddressUpdated = new String[]{
            serverUpdatedAddressAuthorize,
            serverUpdatedPostCode,
            serverUpdatedGetEmailAddress,
            serverUpdatedScopes
    };


    public final static String[] serverAddress = serverAddressUpdated;

    public static boolean isSupported(String account){
        if (account == null)
            return false;

        account = account.toLowerCase();

        return false;
    }

    /**
     * All three checks must pass, and a null account is rejected before the pattern is matched.
     */
    public static boolean isValidAccount(String account){
        return account != null && Patterns.EMAIL_ADDRESS.matcher(account).matches() && isSupported(account);
    }



    /**
     * Asynchronous and returns at once. The token response must hold access_token, refresh_token
     * and expires_in. If any of them is missing, a JSONException is printed and the chain stops
     * without a toast to the user.
     */
    public static void queryAccessToken(String code, Context act) {

        StringRequest postRequest = new StringRequest(Request.Method.POST, serverAddress[1],
                response -> {

                    // response
                    try {
                        JSONObject json = new JSONObject(response);
                        String accessToken = json.getString("access_token");
                        String refresToke = json.getString("refresh_token");
                        long expire = json.getLong("expires_in");

                        // Passes the fresh tokens on, because the account address needed to store
                        // them is known only after the profile call.
                        getUserEmail(act, accessToken, refresToke, expire);


                    } catch (JSONException e) {
                        e.printStackTrace();
                    }


                },
                error -> {

                    Toast.makeText(act, "Error " + error.getMessage(), Toast.LENGTH_SHORT).show();

                }
        ) {
            // Volley sends these pairs as a form-encoded POST body. The client ID, secret and
            // redirect URI are read from string resources on each call.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("client_id", act.getString(R.string.oauth_yahoo_id));
                params.put("client_secret", act.getString(R.string.oauth_yahoo_secret));
                params.put("code", code);
                params.put("grant_type", "authorization_code");
                params.put("redirect_uri", act.getString(R.string.oauth_yahoo_callback_uri));
                return params;
            }
        };


        // Makes a new RequestQueue on every call, stopped once the request has finished.
        RequestQueue queue = App.newRequestQueue(act);
        queue.add(postRequest);

    }



    /**
     * Blocks the calling thread until the answer arrives or 30 seconds pass. Returns null on
     * timeout, network error, bad JSON, an empty token or a null emailAddress.
     */
    public static String refreshAccessToken(String refresh_token, Context act, String emailAddress) {

        String urlToken = serverAddress[1];
        String accessToken = null;

        RequestFuture<String> requestFuture = RequestFuture.newFuture();

        // The same RequestFuture serves as both the success and the error listener, so
        // requestFuture.get either returns the body or throws.
        StringRequest postRequest = new StringRequest(Request.Method.POST, urlToken, requestFuture, requestFuture) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("client_id", act.getString(R.string.oauth_yahoo_id));
                params.put("client_secret", act.getString(R.string.oauth_yahoo_secret));
                params.put("redirect_uri", act.getString(R.string.oauth_yahoo_callback_uri));
                params.put("refresh_token", refresh_token);
                params.put("grant_type", "refresh_token");
                return params;
            }
        };

        RequestQueue queue = App.newRequestQueue(act);
        queue.add(postRequest);

        try {
            // A timeout, an interruption or a Volley error thrown by get lands in the catch below
            // and ends in a null result.
            String response = requestFuture.get(30, TimeUnit.SECONDS);
            JSONObject json = new JSONObject(response);
            accessToken = json.getString("access_token");

            // The new access token is stored together with the refresh token that was passed in,
            // with the new expiry. A token that was parsed but not stored, for example when
            // emailAddress is null, is still dropped and null is returned.
            if (!TextUtils.isEmpty(accessToken) && emailAddress != null) {
                App.setTokenForAccount(act, emailAddress, accessToken, refresh_token, json.getLong("expires_in"), App.TYPE_YAHOO);
                return accessToken;
            }




        } catch (Exception e) {
            Log.e("MailDebug", "okMD ERRROR refreshing Token " + e.getMessage());
            e.printStackTrace();
        }


        return null;
    }


    /**
     * Sends the access token as a bearer header and takes the account address from the JSON
     * profile. It uses a top-level EmailAddress if present, or else a primary entry of
     * profile.emails.
     */
    public static void getUserEmail(final Context act, final String accessToken, String refreshToken, long expiresIn) {

        String url = serverAddress[2];

        StringRequest getRequest = new StringRequest(Request.Method.GET, url,
                response -> {


                    try {

                        JSONObject json = new JSONObject(response);
                        String email = null;

                        if (json.has("EmailAddress")) {
                           email = json.getString("EmailAddress");
                        } else {
                            JSONObject jsonObject = json.getJSONObject("profile");
                            if (jsonObject != null && jsonObject.has("emails")) {
                                JSONArray bValues =
                                        json.getJSONObject("profile").getJSONArray("emails");
                                if (bValues != null && bValues.length() > 0) {
                                    // If several entries are marked primary, the last one wins. An
                                    // entry with a handle but no primary key makes getBoolean
                                    // throw, which lands in the JSONException handler.
                                    for (int i = 0; i < bValues.length(); i++) {
                                        JSONObject obj = bValues.getJSONObject(i);
                                        if (obj.has("handle") && obj.getBoolean("primary")) {
                                            email = obj.getString("handle");
                                        }
                                    }
                                }
                            }
                        }


                        // The tokens are saved before the login screen is notified, so
                        // onEmailTokenReady can rely on them being stored.
                        if (!TextUtils.isEmpty(email)) {
                            App.setTokenForAccount(act, email, accessToken, refreshToken, expiresIn, App.TYPE_YAHOO);

                            if (act instanceof ActivityLoginScreen) {
                                ((ActivityLoginScreen) act).onEmailTokenReady(email);
                            }
                        } else {
                            Toast.makeText(act, "Error Algo salio Mal", Toast.LENGTH_SHORT).show();

                        }
                    } catch (JSONException e1) {

                        // Only a login-screen context gets a toast for a parse failure; any other
                        // context fails silently here.
                        if (act instanceof ActivityLoginScreen)


                            Toast.makeText(act, "Error " + e1.getMessage(), Toast.LENGTH_SHORT).show();

                    }


                },
                error -> {
                    error.printStackTrace();

                    // networkResponse is null when no HTTP response arrived, such as on a timeout,
                    // so the status code and body are logged only when it exists.
                    if (error.networkResponse != null) {
                        Log.e("MailDebug", "okMD ERROR CODE: " + error.networkResponse.statusCode + " data: " + new String(error.networkResponse.data) + " " + (new Exception().getStackTrace()[0].toString()));
                    }
                    Toast.makeText(act, "Error " + error.getMessage(), Toast.LENGTH_LONG).show();
                }
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Authorization", "Bearer " + accessToken);
                headers.put("Accept", "application/json; odata.metadata=none");
                return headers;

            }


            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();


                params.put("Authorization", "Bearer " + accessToken);
                params.put("Accept", "application/json");

                return params;
            }

        };

        RequestQueue queue = App.newRequestQueue(act);
        queue.add(getRequest);

    }




    /**
     * Only the code query parameter is used. A URI without it shows an error toast containing the
     * whole URI, and no token request is made.
     */
    public static void parseUriCallback(Activity act, String uri) {

        Uri uri1 = Uri.parse(uri);
        String code;


        if (uri1 != null) {

            code = uri1.getQueryParameter("code");

            if (code != null) {
                queryAccessToken(code, act);
            } else {
                Toast.makeText(act, "Error " + uri1.toString()
                        , Toast.LENGTH_SHORT).show();

            }


        } else {
            Toast.makeText(act, "Error parseUriCallback is null"
                    , Toast.LENGTH_LONG).show();

        }

    }


    /**
     * The query parameters are joined in this order: redirect_uri, response_type=code, client_id,
     * an optional login_hint and scope. The login hint is UTF-8 URL-encoded and left out entirely
     * when it is null.
     */
    public static String getOauthAuthorizeUri(Activity act, String loginHint) {

        return serverAddress[0] +
                        "redirect_uri=" +
                        getOauthCallBackUri(act) +
                        "&response_type=code" +
                        "&client_id=" +
                        act.getString(R.string.oauth_yahoo_id) +
                        (loginHint != null ? ("&login_hint=" + UrlEncodingHelper.encodeUtf8(loginHint)) : "")
                              +
                        "&scope=" + serverAddress[3]
        ;
    }

    public static String getOauthCallBackUri(Activity activity) {
        return activity.getString(R.string.oauth_yahoo_callback_uri);
    }

    public static OauthUtils.Oauth2CallbackParser getOauthCallBack() {
        // Any callback URL is sent on to parseUriCallback. The callback URI and listener arguments
        // are not used.
        return (act, url, callBackUri, listener) -> parseUriCallback(act, url);

    }

    /**
     * Starts the whole login chain. The dialog hands the redirect to the parser from
     * getOauthCallBack, which leads to parseUriCallback, queryAccessToken and getUserEmail in
     * turn.
     */
    public static void displayDialogOauth2(Activity activity, String loginHint, OauthUtils.ActivitySucessCallBack listener) {


        OauthUtils.getDialogBrowserOauth2(activity, YahooUtils.getOauthAuthorizeUri(activity, loginHint)
                , getOauthCallBackUri(activity)
                , getOauthCallBack(), listener).show();

    }




    public interface CallBackAccessToken {
        void error(String message);

        void sucess();

    }

    /**
     * Looks up the provider settings stored for this domain, so every account handled here shares
     * one server configuration.
     */
    public static AccountSetupBasics.Provider getProvider(Activity activity) {
        return AccountSetupBasics.findProviderForDomain(activity, "yahoo.com", false);
    }

    /**
     * Matches by prefix only, so "ymail.com" and "ymail.co.uk" pass while a subdomain such as
     * "mail.ymail.com" does not.
     */
    public static boolean isDomain(String domain) {
        return domain != null &&
                (domain.startsWith("yahoo." ) ||
                        domain.startsWith("ymail.") ||
                        domain.startsWith("rocketmail."));
    }

}
