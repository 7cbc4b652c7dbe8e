package com.mitalia.k9.mail.store.pop3;

import com.mitalia.k9.mail.MessagingException;
import com.mitalia.k9.mail.ssl.DefaultTrustedSocketFactory;
import com.mitalia.k9.mail.store.RemoteStore;
import com.mitalia.k9.mail.store.StoreConfig;

public class Pop3Store extends RemoteStore {
    private final StoreConfig storeConfig;

    public Pop3Store(StoreConfig storeConfig, DefaultTrustedSocketFactory socketFactory) {
        this.storeConfig = storeConfig;
    }

    public void checkSettings() throws MessagingException {
        throw new MessagingException("POP3 check is not written yet: " + storeConfig.getStoreUri());
    }
}
