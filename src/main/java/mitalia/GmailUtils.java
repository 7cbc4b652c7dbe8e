/*
 * Static helpers for Google mail accounts: they recognise supported addresses by domain and run
 * the OAuth2 exchange against Google's token endpoint. A login starts in displayDialogOauth2,
 * which either opens the authorization page in a browser or asks the device account provider to
 * add an account. On the browser path, the redirect is handled by the parser from
 * getOauthCallBack, which calls parseUriCallback. That method trades the code in queryAccessToken,
 * and getUserEmail then fetches the address and stores the tokens through App.setTokenForAccount.
 * refreshAccessToken is the blocking call that renews an access token from a stored refresh token,
 * and progress and results reach the caller only when it is an ActivityLoginScreen.
 */
package mitalia;

import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.StringRequest;
import com.mitalia.k9.Account;
import com.mitalia.k9.Globals;
import com.mitalia.k9.R;
import com.mitalia.k9.activity.setup.AccountSetupBasics;
import com.mitalia.k9.helper.UrlEncodingHelper;

import mitalia.activity.ActivityLoginScreen;
import mitalia.oauth.OauthUtils;
import mitalia.utils.EmailUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class GmailUtils {

    public static boolean isSupported(String email){
        boolean isGmail = false;
        if (email == null) return isGmail;

        // Lower-casing first lets mixed-case input such as "@Gmail.Com" hit the lower-case
        // patterns.
        email = email.toLowerCase();

        if (email.contains("@gmail.")) {
            isGmail = true;
        } else if (email.contains("@googlemail.")) {
            isGmail = true;
        } else if (email.contains("@google.")) {
            isGmail = true;
        } else if (email.contains("@android.")) {
            isGmail = true;
        }
        return isGmail;
    }

    public static boolean isDomain(String domain){
        return isSupported("@"+domain);
    }
    /**
     * Requires a well-formed address under the platform email pattern and also a supported domain.
     * Null is rejected first because the matcher cannot take it.
     */
    public static boolean isValidAccount(String email){
        if (email == null)return false;
        return Patterns.EMAIL_ADDRESS.matcher(email).matches()
                && GmailUtils.isSupported(email);
    }

    /**
     * Synchronous refresh: posts the refresh token as form fields to the token endpoint and waits
     * on a RequestFuture. On success it saves the new access token with its lifetime and the
     * caller's refresh token, then returns the access token. It returns null on timeout, HTTP
     * error, unparsable JSON, an empty token or a null mailAddress. The wait blocks the calling
     * thread for up to 30 seconds, so it must be called off the UI thread.
     */
    public static String refreshAccessToken(String refreshStr, final Context act, final String mailAddress) {
        RequestFuture<String> future = RequestFuture.newFuture();
        String url = "https://www.googleapis.com/oauth2/v4/token";
        // The future serves as both the success and the error listener, so a failed request
        // surfaces as an exception from get() and ends in the catch below.
        StringRequest sr = new StringRequest(Request.Method.POST, url, future, future) {

            @Override
            protected VolleyError parseNetworkError(VolleyError volleyError) {
                // Only logs: the body of a failed HTTP reply, if there is one, is decoded and
                // written to the error log. The error itself is passed on unchanged, so the future
                // still fails.
                if (volleyError != null) {
                    String data="";
                    if (volleyError.networkResponse!=null) data = new String(volleyError.networkResponse.data);
                    Log.e("AtomicGonza","okAG ERROR volley: "+volleyError.getMessage()+" data: "+data+" "+new Exception().getStackTrace()[0].toString());
                }
                return super.parseNetworkError(volleyError);
            }
            @Override
            protected Map<String, String> getParams() {

                // Volley sends these as a form-encoded POST body. The refresh_token grant asks the
                // endpoint for a new access token in exchange for refreshStr.
                Map<String, String> params = new HashMap<>();
                params.put("client_id", act.getString(R.string.oauth_gmailclient_id));
                params.put("client_secret", act.getString(R.string.oauth_gmailclient_secret));
                params.put("refresh_token", refreshStr);
                params.put("grant_type", "refresh_token");
                return params;
            }
        };
        // A new request queue is created on every call rather than shared; it stops once the request
        // has finished.
        RequestQueue requestQueue = App.newRequestQueue(act);
        requestQueue.add(sr);

        try {
            final String response = future.get(30, TimeUnit.SECONDS); // Blocks for at most 30 seconds.
            // A non-JSON body or a missing access_token key throws JSONException, which the catch
            // turns into a null result.
            JSONObject jsonObject = new JSONObject(response);
            String accessToken = jsonObject.getString("access_token");
            if (!TextUtils.isEmpty(accessToken) && mailAddress != null) {
                // The stored refresh token is refreshStr, because this response is not read for a
                // new one. expires_in must also be present, or getLong throws and the method
                // returns null.
                App.setTokenForAccount(act, mailAddress,
                        accessToken, refreshStr, jsonObject.getLong("expires_in"), App.TYPE_GMAIL);
                return accessToken;
            } else {
                // Reached when the token is empty or mailAddress is null; nothing is stored and
                // null is returned.
                Log.e("AtomicGonza", "okAG ERROR getting token for account: " + mailAddress + " " + new Exception().getStackTrace()[0].toString());
            }
        } catch (Exception e) {
            Log.e("AtomicGonza", "okAG ERRROR refreshing Token " + e.getMessage() + " " + e.getStackTrace()[0].toString());
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Asynchronous exchange with two modes, chosen by whether mAccount is null. With an account,
     * code is treated as a refresh token: the new access token is stored under the account's email
     * and callBackToken.sucess is called. Without an account, code is an authorization code from
     * the browser redirect, and the returned access and refresh tokens go to getUserEmail, which
     * learns the address before storing them.
     */
    public static void queryAccessToken(final String code, final Context act, final Account mAccount, final CallBackAccessToken callBackToken) {

        final String refreshToken = code;
        String url = "https://www.googleapis.com/oauth2/v4/token";
        StringRequest sr = new StringRequest(Request.Method.POST, url, response -> {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        String accessToken = jsonObject.getString("access_token");
                        // With mAccount set and a non-empty access_token, the tokens are saved and
                        // the callback fires; with mAccount null, the else-if runs instead. If
                        // mAccount is set but access_token is empty, neither branch runs, so there
                        // is no callback and the progress indicator is not changed.
                        if (!TextUtils.isEmpty(accessToken) && mAccount != null) {
                            App.setTokenForAccount(act, mAccount.getEmail(),
                                    accessToken, refreshToken, jsonObject.getLong("expires_in"), App.TYPE_GMAIL);
                            if(callBackToken!=null)callBackToken.sucess();
                        } else if (mAccount == null) {
                            // In authorization-code mode, the response must also carry
                            // refresh_token and expires_in, or JSONException sends control to the
                            // catch below.
                            getUserEmail(act, accessToken, jsonObject.getString("refresh_token"), jsonObject.getLong("expires_in"));
                        }
                    } catch (JSONException e) {
                        // Only a parsing failure hides the progress indicator here; the success
                        // paths leave it as it is.
                        if (act instanceof ActivityLoginScreen)
                            ((ActivityLoginScreen) act).showProgress(false);
                        e.printStackTrace();
                    }
                },
                error -> {
                    if (mAccount == null) {
                        // With no account this is the browser login, so the user sees a toast. In
                        // refresh mode without a callback, the only visible effect is the progress
                        // indicator being hidden.
                        Toast.makeText(act, "Error " + error.getMessage(), Toast.LENGTH_SHORT).show();
                    } else if(callBackToken!=null){
                        callBackToken.error(error.getMessage());
                    }
                    if (act instanceof ActivityLoginScreen)
                        ((ActivityLoginScreen) act).showProgress(false);
                }
        ) {
            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<>();
                params.put("client_id", act.getString(R.string.oauth_gmailclient_id));
                params.put("client_secret", act.getString(R.string.oauth_gmailclient_secret));
                // The form fields match the two modes: a refresh grant when an account is given,
                // an authorization_code grant otherwise. The redirect_uri must equal the one sent
                // on the authorize page, which is why both are built by getBrowserCallBackUri.
                if (mAccount != null) {
                    params.put("refresh_token", code);
                    params.put("grant_type", "refresh_token");
                } else {
                    params.put("code", code);
                    params.put("grant_type", "authorization_code");
                    params.put("redirect_uri", GmailUtils.getBrowserCallBackUri(act));

                }
                return params;
            }
        };
        RequestQueue requestQueue = App.newRequestQueue(act);

        // The indicator is shown before the request is queued, so the hide calls in the listeners
        // above always come after it.
        if (act instanceof ActivityLoginScreen)
            ((ActivityLoginScreen) act).showProgress(true);
        requestQueue.add(sr);
    }

    /**
     * Second step of the browser login: asks the Gmail profile endpoint for the signed-in address,
     * passing the fresh access token as a query parameter. It then stores the full token set under
     * that address and notifies the login screen. Failures only show a toast and leave the
     * progress indicator unchanged.
     */
    public static void getUserEmail(final Context act, final String accesToken, final String refreshToken, final long expires_in) {
        String url = "https://www.googleapis.com/gmail/v1/users/me/profile?&access_token=" + accesToken;
        StringRequest sr = new StringRequest(Request.Method.GET, url, response -> {
            try {
                JSONObject jsonObject = new JSONObject(response);
                String emailUser = jsonObject.getString("emailAddress");
                // An empty emailAddress stores nothing. A missing key throws JSONException, which
                // shows a toast only when act is a login screen.
                if (!TextUtils.isEmpty(emailUser)) {
                    App.setTokenForAccount(act, emailUser,
                            accesToken, refreshToken, expires_in, App.TYPE_GMAIL);
                    if (act instanceof ActivityLoginScreen)
                        ((ActivityLoginScreen) act).onEmailTokenReady(emailUser);
                } else {
                    Toast.makeText(act, "Error Algo slaio mal", Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                // This toast appears only for a login screen, while the error listener below shows
                // one for any context.
                if (act instanceof ActivityLoginScreen)
                    Toast.makeText(act, "Error " + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }, error -> Toast.makeText(act, "Error " + error.getMessage(), Toast.LENGTH_SHORT).show());
        RequestQueue requestQueue = App.newRequestQueue(act);
        requestQueue.add(sr);
    }

    /**
     * Reads the code query parameter from the redirect and starts the authorization-code exchange,
     * with no account and no callback; json is not used. For example, a redirect ending in
     * "?code=abc" calls queryAccessToken("abc", ...), while a redirect without code shows the
     * whole URI in a toast.
     */
    public static void parseUriCallback(Activity activity, String uriData, String json) {
        Uri uri = Uri.parse(uriData);
        if (uri != null) {
            String code = uri.getQueryParameter("code");
            if (code != null) {
                queryAccessToken(code, activity, null, null);
            } else {
                Toast.makeText(activity, "Error " + uri.toString(), Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(activity, "Error parseUriCallback error", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds the browser authorization URL by concatenation: full mail scope, offline access so a
     * refresh token is issued, the app callback as redirect_uri, and response_type=code. Only
     * loginHint is URL-encoded; when it is null, login_hint is left out.
     */
    public static String getOauthAuthorizeUri(Activity activity, String loginHint) {
        String uri = "https://accounts.google.com/o/oauth2/v2/auth?scope=https://mail.google.com/&prompt=select_account+consent&access_type=offline&redirect_uri=" +
                getBrowserCallBackUri(activity) + "&response_type=code&client_id=" +
                activity.getString(R.string.oauth_gmailclient_id) +
                (loginHint != null ? "&login_hint=" + UrlEncodingHelper.encodeUtf8(loginHint) : "");
        //prompt parameter  + select_account+consent fuerza el consentimiento
        return uri;
    }

    /**
     * Joins scheme, "://", host and path with no separator before the path. The same string must
     * be used in the authorize URL and in the token request.
     */
    public static String getBrowserCallBackUri(Context context) {
        return context.getString(R.string.oauth_gmail_scheme) + "://" + context.getString(R.string.oauth_gmail_host)
                + context.getString(R.string.oauth_gmail_path_redirect);
    }

    //Oauth2 sync

    public static OauthUtils.Oauth2CallbackParser getOauthCallBack() {
        // Adapts parseUriCallback to the generic OAuth callback parser; the last argument, back,
        // is dropped.
        return (activity, uriData, jsonResult, back) -> parseUriCallback(activity, uriData, jsonResult);
    }

    /**
     * When isAsyncLoginFlow is true, the browser flow starts at once. Otherwise a dialog offers
     * three choices: the R.string.sync button runs displayOrAuthorizeAccount, the R.string.async
     * button opens the browser, and cancel has no action.
     */
    public static void displayDialogOauth2(final Activity activity, final String loginHint, final boolean isAsyncLoginFlow) {
        if (isAsyncLoginFlow) {
            //setup settings Async authconfig
            displayBrowserToAuthorize(activity, loginHint);
            return;
        }
        Dialogs.show(activity,
                activity.getString(R.string.choose_async_title),
                activity.getString(R.string.choose_async_message),
                activity.getString(R.string.sync),
                view -> displayOrAuthorizeAccount(activity, loginHint),
                activity.getString(R.string.async),
                view -> displayBrowserToAuthorize(activity, loginHint),
                activity.getString(R.string.cancel_action),
                null);
    }

    /**
     * Hands the authorization URL to any app that can view it. The flags keep that activity out of
     * recents and off the back stack once the user leaves it.
     */
    public static void displayBrowserToAuthorize(final Activity activity, final String loginHint) {
        String aurl = getOauthAuthorizeUri(activity, loginHint);
        Intent intentToAuthorize = new Intent(Intent.ACTION_VIEW)
                .addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
                .addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                .setData(Uri.parse(aurl));
        activity.startActivity(intentToAuthorize);
    }

    /**
     * Device-account path: asks the token provider to add an account for loginHint. When the
     * result arrives, the account is recorded as Gmail type and its name is passed to the login
     * screen. The result callback does nothing unless activity is an ActivityLoginScreen, and each
     * exception type shows its own toast and hides the progress indicator.
     */
    public static void displayOrAuthorizeAccount(final Activity activity, final String loginHint) {
        if (activity instanceof ActivityLoginScreen) {
            ((ActivityLoginScreen) activity).showProgress(true);
        }
        Globals.getOAuth2TokenProvider().addAccountToDevice(loginHint, activity, future -> {
            if (activity instanceof ActivityLoginScreen) {
                try {
                    Bundle bundle = future.getResult();
                    // When the bundle is null or the name is invalid, the progress indicator is
                    // hidden without a message.
                    if (bundle != null) {
                        String accountName = bundle.getString(AccountManager.KEY_ACCOUNT_NAME);
                        // Only a name that passes EmailUtils.isValid is accepted. Success returns
                        // early, so the progress indicator is not hidden on that path.
                        if (EmailUtils.isValid(accountName)) {
                            App.setAccountType(activity, accountName, App.TYPE_GMAIL);
                            ((ActivityLoginScreen) activity).onEmailTokenReady(accountName);
                            return;
                        }
                    }
                    ((ActivityLoginScreen) activity).showProgress(false);
                } catch (OperationCanceledException e) {
                    Toast.makeText(activity,
                            activity.getString(R.string.xoauth2_auth_cancelled_by_user),
                            Toast.LENGTH_SHORT).show();
                    ((ActivityLoginScreen) activity).showProgress(false);
                    e.printStackTrace();
                } catch (IOException e) {
                    Toast.makeText(activity,
                            activity.getString(R.string.xoauth2_error_contacting_auth_server),
                            Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                    ((ActivityLoginScreen) activity).showProgress(false);
                } catch (AuthenticatorException e) {
                    Toast.makeText(activity,
                            activity.getString(R.string.xoauth2_incorrect_auth_info_provided),
                            Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                    ((ActivityLoginScreen) activity).showProgress(false);
                }
            }

        });
    }

    /**
     * Always looks up the gmail.com provider settings, whatever the user's actual supported
     * domain, so googlemail and the other domains share them.
     */
    public static AccountSetupBasics.Provider getProvider(Activity activity) {
        return AccountSetupBasics.findProviderForDomain(activity, "gmail.com", false);
    }

    /**
     * Result hooks for the refresh mode of queryAccessToken: sucess runs after the token is
     * stored, and error receives the Volley message.
     */
    public interface CallBackAccessToken {
        void sucess();

        void error(String errorText);
    }
}
