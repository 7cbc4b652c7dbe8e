package com.mitalia.k9.mail.transport;

import com.mitalia.k9.mail.MessagingException;
import com.mitalia.k9.mail.Transport;
import com.mitalia.k9.mail.store.StoreConfig;
import com.mitalia.k9.mail.store.webdav.WebDavHttpClient;
import com.mitalia.k9.mail.store.webdav.WebDavStore;

/**
 * Sends through the WebDAV server of its transport URI; open checks that it can log in there.
 */
public class WebDavTransport extends Transport {
    private final StoreConfig storeConfig;

    public WebDavTransport(StoreConfig storeConfig) {
        this.storeConfig = storeConfig;
    }

    @Override
    public void open() throws MessagingException {
        // Open only runs the server check, one authenticated request with a fresh client, and
        // keeps no connection.
        WebDavStore.checkServer(storeConfig.getTransportUri(), new WebDavHttpClient.WebDavHttpClientFactory().create());
    }

    /**
     * Nothing is held between open and close, so there is nothing to release.
     */
    @Override
    public void close() {
    }
}
