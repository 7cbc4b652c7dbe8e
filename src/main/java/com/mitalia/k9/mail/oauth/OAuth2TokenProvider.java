package com.mitalia.k9.mail.oauth;

import android.accounts.AccountManagerCallback;
import android.app.Activity;
import android.os.Bundle;

/**
 * Gives the mail layer the OAuth 2 access token of an account.
 */
public interface OAuth2TokenProvider {

    /**
     * Adds an account of this device's account manager, asking the user to choose or sign in.
     */
    void addAccountToDevice(String loginHint, Activity activity, AccountManagerCallback<Bundle> callback);

    /**
     * The access token for the address, waiting at most timeoutMillis; null when none can be had.
     */
    String getToken(String email, long timeoutMillis);
}
