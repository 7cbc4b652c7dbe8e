package com.mitalia.k9.mail;

import com.mitalia.k9.mail.oauth.OAuth2TokenProvider;
import com.mitalia.k9.mail.ssl.DefaultTrustedSocketFactory;
import com.mitalia.k9.mail.store.RemoteStore;

import java.util.Properties;

import javax.mail.Service;
import javax.mail.Session;

/**
 * Connects and logs in to the IMAP, POP3 or SMTP server of a store or transport URI, handing the
 * protocol work on to javax.mail. Shared by ImapStore, Pop3Store and SmtpTransport.
 */
public class JavaMailConnection {
    private static final int TIMEOUT_MILLIS = 30000;

    public static Service connect(String uri, DefaultTrustedSocketFactory socketFactory,
            OAuth2TokenProvider oauthTokenProvider) throws MessagingException {
        ServerSettings server = RemoteStore.decodeUri(uri);
        String protocol = server.type.name().toLowerCase();
        String prefix = "mail." + protocol + ".";
        Properties props = new Properties();
        props.put(prefix + "connectiontimeout", String.valueOf(TIMEOUT_MILLIS));
        props.put(prefix + "timeout", String.valueOf(TIMEOUT_MILLIS));
        props.put(prefix + "auth", "true");
        if (server.connectionSecurity != ConnectionSecurity.NONE) {
            props.put(prefix + "ssl.socketFactory", socketFactory.getSocketFactory());
            props.put(prefix + "ssl.checkserveridentity", "true");
        }
        if (server.connectionSecurity == ConnectionSecurity.SSL_TLS_REQUIRED) {
            props.put(prefix + "ssl.enable", "true");
        } else if (server.connectionSecurity == ConnectionSecurity.STARTTLS_REQUIRED) {
            props.put(prefix + "starttls.enable", "true");
            props.put(prefix + "starttls.required", "true");
        }
        String password = server.password;
        if (server.authenticationType == AuthType.XOAUTH2) {
            props.put(prefix + "auth.mechanisms", "XOAUTH2");
            password = oauthTokenProvider.getToken(server.username, TIMEOUT_MILLIS);
        }
        Session session = Session.getInstance(props);
        try {
            Service service = server.type == ServerSettings.Type.SMTP
                    ? session.getTransport(protocol) : session.getStore(protocol);
            service.connect(server.host, server.port, server.username, password);
            return service;
        } catch (javax.mail.AuthenticationFailedException e) {
            // javax.mail's POP3 store reports a failed STLS upgrade as a refused login
            if (String.valueOf(e.getMessage()).startsWith("STLS required")) {
                throw new MessagingException(e.getMessage(), e);
            }
            throw new AuthenticationFailedException(e.getMessage(), e);
        } catch (javax.mail.MessagingException e) {
            throw new MessagingException(e.getMessage(), e);
        }
    }

    public static void close(Service service) {
        try {
            service.close();
        } catch (javax.mail.MessagingException e) {
            // the check is over; nothing is left to do on this connection
        }
    }
}
