package com.mitalia.k9.mail.store.webdav;

import com.mitalia.k9.mail.MessagingException;
import com.mitalia.k9.mail.store.RemoteStore;
import com.mitalia.k9.mail.store.StoreConfig;

public class WebDavStore extends RemoteStore {
    private final StoreConfig storeConfig;

    public WebDavStore(StoreConfig storeConfig, WebDavHttpClient.WebDavHttpClientFactory clientFactory) {
        this.storeConfig = storeConfig;
    }

    public void checkSettings() throws MessagingException {
        throw new MessagingException("WebDAV check is not written yet: " + storeConfig.getStoreUri());
    }
}
