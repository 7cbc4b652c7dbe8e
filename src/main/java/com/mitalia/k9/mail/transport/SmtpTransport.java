package com.mitalia.k9.mail.transport;

import com.mitalia.k9.mail.MessagingException;
import com.mitalia.k9.mail.Transport;
import com.mitalia.k9.mail.oauth.OAuth2TokenProvider;
import com.mitalia.k9.mail.ssl.DefaultTrustedSocketFactory;
import com.mitalia.k9.mail.store.StoreConfig;

public class SmtpTransport extends Transport {
    private final StoreConfig storeConfig;

    public SmtpTransport(StoreConfig storeConfig, DefaultTrustedSocketFactory socketFactory,
            OAuth2TokenProvider oauthTokenProvider) {
        this.storeConfig = storeConfig;
    }

    @Override
    public void open() throws MessagingException {
        throw new MessagingException("SMTP check is not written yet: " + storeConfig.getTransportUri());
    }

    @Override
    public void close() {
    }
}
