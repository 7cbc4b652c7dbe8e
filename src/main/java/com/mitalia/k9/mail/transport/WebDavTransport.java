package com.mitalia.k9.mail.transport;

import com.mitalia.k9.mail.MessagingException;
import com.mitalia.k9.mail.Transport;
import com.mitalia.k9.mail.store.StoreConfig;

public class WebDavTransport extends Transport {
    private final StoreConfig storeConfig;

    public WebDavTransport(StoreConfig storeConfig) {
        this.storeConfig = storeConfig;
    }

    @Override
    public void open() throws MessagingException {
        throw new MessagingException("WebDAV check is not written yet: " + storeConfig.getTransportUri());
    }

    @Override
    public void close() {
    }
}
