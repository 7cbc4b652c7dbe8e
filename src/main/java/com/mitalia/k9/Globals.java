package com.mitalia.k9;

import android.content.Context;

import com.mitalia.k9.account.AndroidAccountOAuth2TokenStore;
import com.mitalia.k9.mail.oauth.OAuth2TokenProvider;

/**
 * The application context and the app's one OAuth 2 token store.
 */
public class Globals {
    private static Context context;
    private static OAuth2TokenProvider oAuth2TokenProvider;

    public static void setContext(Context context) {
        Globals.context = context;
        oAuth2TokenProvider = null;
    }

    public static synchronized OAuth2TokenProvider getOAuth2TokenProvider() {
        if (oAuth2TokenProvider == null) {
            oAuth2TokenProvider = new AndroidAccountOAuth2TokenStore(context);
        }
        return oAuth2TokenProvider;
    }
}
