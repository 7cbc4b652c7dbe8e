package com.mitalia.k9.mail.store.imap;

import android.net.ConnectivityManager;

import com.mitalia.k9.mail.JavaMailConnection;
import com.mitalia.k9.mail.MessagingException;
import com.mitalia.k9.mail.oauth.OAuth2TokenProvider;
import com.mitalia.k9.mail.ssl.DefaultTrustedSocketFactory;
import com.mitalia.k9.mail.store.RemoteStore;
import com.mitalia.k9.mail.store.StoreConfig;

public class ImapStore extends RemoteStore {
    private final StoreConfig storeConfig;
    private final DefaultTrustedSocketFactory socketFactory;
    private final OAuth2TokenProvider oauthTokenProvider;

    public ImapStore(StoreConfig storeConfig, DefaultTrustedSocketFactory socketFactory,
            ConnectivityManager connectivityManager, OAuth2TokenProvider oauthTokenProvider) {
        this.storeConfig = storeConfig;
        this.socketFactory = socketFactory;
        this.oauthTokenProvider = oauthTokenProvider;
    }

    public void checkImapConnection() throws MessagingException {
        JavaMailConnection.close(JavaMailConnection.connect(storeConfig.getStoreUri(), socketFactory, oauthTokenProvider));
    }
}
