package com.mitalia.k9.mail.store.imap;

import android.net.ConnectivityManager;

import com.mitalia.k9.mail.MessagingException;
import com.mitalia.k9.mail.oauth.OAuth2TokenProvider;
import com.mitalia.k9.mail.ssl.DefaultTrustedSocketFactory;
import com.mitalia.k9.mail.store.RemoteStore;
import com.mitalia.k9.mail.store.StoreConfig;

public class ImapStore extends RemoteStore {
    private final StoreConfig storeConfig;

    public ImapStore(StoreConfig storeConfig, DefaultTrustedSocketFactory socketFactory,
            ConnectivityManager connectivityManager, OAuth2TokenProvider oauthTokenProvider) {
        this.storeConfig = storeConfig;
    }

    public void checkImapConnection() throws MessagingException {
        throw new MessagingException("IMAP check is not written yet: " + storeConfig.getStoreUri());
    }
}
