/*
 * Opens an SMTP connection for the transport URI in the store config, using the given socket
 * factory and OAuth2 token provider, and closes it again, handing both steps to
 * JavaMailConnection. Between the two calls the connection lives in one field, and close acts only
 * after a successful open.
 */
package com.mitalia.k9.mail.transport;

import com.mitalia.k9.mail.JavaMailConnection;
import com.mitalia.k9.mail.MessagingException;
import com.mitalia.k9.mail.Transport;
import com.mitalia.k9.mail.oauth.OAuth2TokenProvider;
import com.mitalia.k9.mail.ssl.DefaultTrustedSocketFactory;
import com.mitalia.k9.mail.store.StoreConfig;

import javax.mail.Service;

public class SmtpTransport extends Transport {
    private final StoreConfig storeConfig;
    private final DefaultTrustedSocketFactory socketFactory;
    private final OAuth2TokenProvider oauthTokenProvider;
    private Service connection;

    public SmtpTransport(StoreConfig storeConfig, DefaultTrustedSocketFactory socketFactory,
            OAuth2TokenProvider oauthTokenProvider) {
        this.storeConfig = storeConfig;
        this.socketFactory = socketFactory;
        this.oauthTokenProvider = oauthTokenProvider;
    }

    @Override
    public void open() throws MessagingException {
        connection = JavaMailConnection.connect(storeConfig.getTransportUri(), socketFactory, oauthTokenProvider);
    }

    @Override
    public void close() {
        // Before open, or after an earlier close, this does nothing; clearing the field makes a
        // repeated close harmless.
        if (connection != null) {
            JavaMailConnection.close(connection);
            connection = null;
        }
    }
}
