package com.mitalia.k9.mail.ssl;

import android.content.Context;

import java.security.GeneralSecurityException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

/**
 * Makes the TLS sockets that the stores and transports use, trusting the platform's certificate
 * authorities.
 */
public class DefaultTrustedSocketFactory {

    public DefaultTrustedSocketFactory(Context context) {
    }

    public SSLSocketFactory getSocketFactory() {
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, null, null);
            return sslContext.getSocketFactory();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("No TLS here", e);
        }
    }
}
