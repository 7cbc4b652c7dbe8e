/*
 * Signs users in to a hosted mail OAuth service and links the result to a mail account.
 * displayDialogOauth2 opens a browser dialog at the authorize URL, and the redirect URL goes to
 * parseUriCallback. That pulls out the code, and queryAccessToken swaps it for tokens.
 * getUserEmail then fetches the profile, stores the tokens under the found address and calls the
 * success callback. refreshAccessToken later renews a token synchronously. Every endpoint and the
 * scope list are read by index from serverAddress.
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

public class MicrosoftUtils {
    public static final String serverDeprecatedAddressAuthorize = "https://login.live.com/oauth20_authorize.srf?";
    public static final String serverDeprecatedPostCode = "https://login.live.com/oauth20_token.srf";
    public static final String serverDeprecatedGetEmailAddress = "https://apis.live.net/v5.0/me";
    public static final String serverDeprecatedScopes = "wl.basic wl.emails offline_access openid profile email wl.imap wl.offline_access";
    /**
     * Both arrays hold their four values in the same index order, so swapping the one assigned to
     * serverAddress changes all endpoints and scopes at once.
     */
    public static final String[] serverAddressDeprecated = {serverDeprecatedAddressAuthorize, serverDeprecatedPostCode, serverDeprecatedGetEmailAddress, serverDeprecatedScopes};
    public static final String serverUpdatedAddressAuthorize = "https://login.microsoftonline.com/common/oauth2/v2.0/authorize?";
    public static final String serverUpdatedPostCode = "https://login.microsoftonline.com/common/oauth2/v2.0/token";
    public static final String serverUpdatedGetEmailAddress = "https://outlook.office.com/api/v2.0/me";
    public static final String serverUpdatedScopes = "offline_access openid profile email https://outlook.office.com/Mail.ReadWrite https://outlook.office.com/Mail.Send https://outlook.office.com/Contacts.ReadWrite";
    public static final String[] serverAddressUpdated = {serverUpdatedAddressAuthorize, serverUpdatedPostCode, serverUpdatedGetEmailAddress, serverUpdatedScopes};
    // Index layout: 0 authorize, 1 token, 2 user info, 3 scopes
    public static final String[] serverAddress = serverAddressDeprecated;



    public static boolean isSupported(String emailAddres){
        boolean b = false;
        if(emailAddres==null){
            return false;
        }
        emailAddres = emailAddres.toLowerCase();
        b = (emailAddres.contains("@hotmail.") || emailAddres.contains("@outlook.") || emailAddres.contains("@live.") || emailAddres.contains("@msn."));
        return b;
    }

    public static boolean isDomain(String domain){
        // Prefixing "@" lets a bare domain reuse the address check: "msn.com" becomes "@msn.com",
        // which matches.
        return isSupported("@"+domain);
    }

    public static boolean isValidAccount(String input) {
        // Needs both a well-formed address by the platform pattern and a supported domain; null is
        // rejected before the matcher runs.
        return  input!=null && Patterns.EMAIL_ADDRESS.matcher(input).matches() && isSupported(input);
    }


    /**
     * Runs asynchronously and returns at once; the result only comes through back, by way of
     * getUserEmail.
     */
    public static void queryAccessToken(final String serverAuthCode,final Context act,final OauthUtils.ActivitySucessCallBack back) {
        String url = serverAddress[1];
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                response -> {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        final String accessToken = jsonObject.getString("access_token");
                        // A response that lacks refresh_token or expires_in throws inside the
                        // getUserEmail call arguments, so the chain stops after only a printed
                        // stack trace.
                        if (!TextUtils.isEmpty(accessToken)) {
                            getUserEmail(act,accessToken,jsonObject.getString("refresh_token"),jsonObject.getLong("expires_in"),back);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }, error -> Toast.makeText(act, "Error "+error.getMessage(), Toast.LENGTH_SHORT).show()) {
            @Override
            protected Map<String, String> getParams(){
                Map<String, String> params = new HashMap<>();
                params.put("client_id", act.getString(R.string.oauth_microsoftclient_id));
                params.put("client_secret", act.getString(R.string.oauth_microsoftclient_secret));
                params.put("code", serverAuthCode);
                params.put("grant_type", "authorization_code");
                params.put("redirect_uri", act.getString(R.string.oauth_microsoft_callback_uri));
                return params;
            }

        };
        App.newRequestQueue(act).add(stringRequest);
    }

    /**
     * Blocks the calling thread for up to 30 seconds while waiting on the future. It returns the
     * new access token, or null on timeout, any error, an empty token or a null email.
     */
    public static String refreshAccessToken(final String refreshToken, final Context act, final String email) {
        String url = serverAddress[1];
        RequestFuture<String> future = RequestFuture.newFuture();
        // The future acts as both the success and the error listener, so a failed request surfaces
        // as an exception from get.
        App.newRequestQueue(act).add(new StringRequest(Request.Method.POST, url, future, future) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("client_id", act.getString(R.string.oauth_microsoftclient_id));
                params.put("client_secret", act.getString(R.string.oauth_microsoftclient_secret));
                params.put("redirect_uri", act.getString(R.string.oauth_microsoft_callback_uri));
                params.put("refresh_token", refreshToken);
                params.put("grant_type", "refresh_token");
                return params;
            }
        });
        try {
            String s = future.get(30, TimeUnit.SECONDS);
            JSONObject jsonObject = new JSONObject(s);
            String accessToken = jsonObject.getString("access_token");
            // With a null email the request still succeeds, but nothing is stored and null is
            // returned.
            if (!TextUtils.isEmpty(accessToken) && email!=null) {
                // The stored refresh token is the one passed in, even if the response carries a
                // new one. The account type is the same one getUserEmail stores.
                App.setTokenForAccount(act, email, accessToken, refreshToken, jsonObject.getLong("expires_in"), App.TYPE_MICROSOFT);
                return accessToken;
            }
        } catch (Exception e) {
            Log.e("MailDebug", "okMD ERRROR refreshing Token "+e.getMessage());
            e.printStackTrace();
        }
        return null;
    }

    /**
     * expiresIn is stored as received: the token response's expires_in, in seconds.
     */
    public static void getUserEmail(final Context context,  final String accessToken, final String refreshToken, final long expiresIn, OauthUtils.ActivitySucessCallBack back) {
        String url = serverAddress[2];

        StringRequest req = new StringRequest(Request.Method.GET, url,
                response -> {
                    try {
                        JSONObject jsonObj = new JSONObject(response);

                        String email = null;
                        // Two profile response shapes are handled: a top-level EmailAddress field,
                        // or an account entry inside an emails object. Whichever is found first is
                        // used.
                        if(jsonObj.has("EmailAddress")) {
                            email = jsonObj.getString("EmailAddress");
                        }else if(jsonObj.has("emails")) {
                            JSONObject emails = jsonObj.getJSONObject("emails");
                            if(emails!=null && emails.has("account")){
                                email = emails.getString("account");
                            }
                        }

                        // The tokens are stored and the callback runs only when an address was
                        // found; otherwise the response is silently dropped.
                        if(!TextUtils.isEmpty(email)) {
                            App.setTokenForAccount(context, email, accessToken, refreshToken,expiresIn, App.TYPE_MICROSOFT);
                            back.sucess(email);
                        }

                    } catch (JSONException e) {
                        // A parse error is shown to the user only when the context is the login
                        // screen; elsewhere it is swallowed.
                        if(context instanceof ActivityLoginScreen){
                            Toast.makeText(context, "Error "+e.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                }, error -> {
                    error.printStackTrace();
            // The status code and raw body are logged only when the server actually answered; a
            // timeout or connection failure has no networkResponse.
            if(error.networkResponse!=null)
                Log.e("MailDebug", "okMD ERROR CODE: "+error.networkResponse.statusCode+" data: "+new String(error.networkResponse.data)+" "+
                        new Exception().getStackTrace()[0].toString());
                    Toast.makeText(context, "Error "+error.getMessage(), Toast.LENGTH_LONG).show();
                }

        ) {

          @Override
          public Map<String, String> getHeaders() {
              Map<String, String> map = new HashMap<>();
              map.put("Authorization", "Bearer " + accessToken);
              map.put("Accept", "application/json; odata.metadata=none");
              return map;
          }

          protected Map<String, String> getParams(){
                Map<String, String> params = new HashMap<>();
                params.put("Authorization", "Bearer " + accessToken);
                params.put("Accept", "application/json");
                return params;
            }
      };

        App.newRequestQueue(context).add(req);
    }


    public static void parseUriCallback(final Activity activity,final String url,final OauthUtils.ActivitySucessCallBack back){
         Uri uri = Uri.parse(url);
         if(uri!=null) {
             // The redirect carries the authorization code as the "code" query parameter. Without
             // it, the whole URL is shown in a toast so the error details are visible.
             String code = uri.getQueryParameter("code");
             if (code != null) {
                 queryAccessToken(code, activity, back);
             } else {
                 Toast.makeText(activity, "Error "+uri.toString(), Toast.LENGTH_SHORT).show();
             }
         }
    }

    public static String getOauthAuthorizeUri(final Activity activity,String loginHint) {
        // The authorize base already ends in "?", so the first parameter needs no "&". Only the
        // login hint goes through encodeUtf8, and with a null hint the login_hint parameter is
        // left out entirely.
        return serverAddress[0]+
                "redirect_uri="+getOauthCallBackUri(activity)+
                "&response_type=code"+
                "&client_id="+activity.getString(R.string.oauth_microsoftclient_id)+
                (loginHint!=null? "&login_hint="+UrlEncodingHelper.encodeUtf8(loginHint):"")+
                "&scope="+serverAddress[3];
    }
    
    public static String getOauthCallBackUri(Activity activity){
        return activity.getString(R.string.oauth_microsoft_callback_uri);
    }

    public static OauthUtils.Oauth2CallbackParser getOauthCallBack(){
        // The callback URI argument is ignored; only the URL is parsed.
        return (activity, url, callBackUri, back) -> {
            parseUriCallback(activity,url,back);
        };
    }

    public static void displayDialogOauth2(final Activity activity,String loginHint,OauthUtils.ActivitySucessCallBack back){
        // The dialog is given the same callback URI that the authorize URL names as redirect_uri,
        // which lets it spot the redirect.
        OauthUtils.getDialogBrowserOauth2(activity,getOauthAuthorizeUri(activity,loginHint),
                getOauthCallBackUri(activity),getOauthCallBack(),   back).show();
    }

    public static AccountSetupBasics.Provider getProvider(Activity activity){
        // The lookup always uses the fixed domain "outlook.com", whichever supported address the
        // user entered.
        return AccountSetupBasics.findProviderForDomain(activity,"outlook.com",false);
    }
}
