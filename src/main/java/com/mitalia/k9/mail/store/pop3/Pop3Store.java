package com.mitalia.k9.mail.store.pop3;

import com.mitalia.k9.Globals;
import com.mitalia.k9.mail.JavaMailConnection;
import com.mitalia.k9.mail.MessagingException;
import com.mitalia.k9.mail.ssl.DefaultTrustedSocketFactory;
import com.mitalia.k9.mail.store.RemoteStore;
import com.mitalia.k9.mail.store.StoreConfig;

public class Pop3Store extends RemoteStore {
    private final StoreConfig storeConfig;
    private final DefaultTrustedSocketFactory socketFactory;

    public Pop3Store(StoreConfig storeConfig, DefaultTrustedSocketFactory socketFactory) {
        this.storeConfig = storeConfig;
        this.socketFactory = socketFactory;
    }

    /**
     * Logs in and out. An XOAUTH2 login takes its token from the app's one token provider.
     */
    public void checkSettings() throws MessagingException {
        JavaMailConnection.close(JavaMailConnection.connect(storeConfig.getStoreUri(), socketFactory,
                Globals.getOAuth2TokenProvider()));
    }
}
