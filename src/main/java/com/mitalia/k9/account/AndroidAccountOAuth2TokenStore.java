package com.mitalia.k9.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.mitalia.k9.mail.oauth.OAuth2TokenProvider;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import mitalia.App;

/**
 * OAuth 2 tokens for XOAUTH2 logins: the credentials learnt from App.setTokenForAccount while they
 * are unexpired; for a Google account added to the device, the device's AccountManager; else
 * App.getTokenForAccount, which refreshes them.
 */
public class AndroidAccountOAuth2TokenStore implements OAuth2TokenProvider {
    public static final String GOOGLE_ACCOUNT_TYPE = "com.google";
    private static final String GMAIL_AUTH_TOKEN_TYPE = "oauth2:https://mail.google.com/";

    private final Context context;
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, Long> expiries = new HashMap<>();

    public AndroidAccountOAuth2TokenStore(Context context) {
        this.context = context;
    }

    public synchronized void addAsyncAccountCredentials(String account, String token, long expireEpochSeconds) {
        tokens.put(account, token);
        expiries.put(account, expireEpochSeconds);
    }

    @Override
    public void addAccountToDevice(String loginHint, Activity activity, AccountManagerCallback<Bundle> callback) {
        Bundle options = new Bundle();
        options.putString(AccountManager.KEY_ACCOUNT_NAME, loginHint);
        AccountManager.get(activity).addAccount(GOOGLE_ACCOUNT_TYPE, GMAIL_AUTH_TOKEN_TYPE, null, options,
                activity, callback, null);
    }

    @Override
    public String getToken(String email, long timeoutMillis) {
        synchronized (this) {
            Long expiry = expiries.get(email);
            if (expiry != null && !App.isExpiredToken(expiry)) {
                return tokens.get(email);
            }
        }
        AccountManager manager = AccountManager.get(context);
        for (Account account : manager.getAccountsByType(GOOGLE_ACCOUNT_TYPE)) {
            if (account.name.equalsIgnoreCase(email)) {
                try {
                    return manager.getAuthToken(account, GMAIL_AUTH_TOKEN_TYPE, null, true, null, null)
                            .getResult(timeoutMillis, TimeUnit.MILLISECONDS).getString(AccountManager.KEY_AUTHTOKEN);
                } catch (Exception e) {
                    return null;
                }
            }
        }
        return App.getTokenForAccount(context, email, null);
    }
}
