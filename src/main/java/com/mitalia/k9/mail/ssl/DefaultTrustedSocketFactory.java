package com.mitalia.k9.mail.ssl;

import android.content.Context;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * Makes the TLS sockets that the stores and transports use, trusting the platform's certificate
 * authorities.
 */
public class DefaultTrustedSocketFactory {

    public DefaultTrustedSocketFactory(Context context) {
    }

    public SSLSocketFactory getSocketFactory() {
        return HttpsURLConnection.getDefaultSSLSocketFactory();
    }
}
