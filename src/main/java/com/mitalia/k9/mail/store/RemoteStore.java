package com.mitalia.k9.mail.store;

import com.mitalia.k9.mail.AuthType;
import com.mitalia.k9.mail.ConnectionSecurity;
import com.mitalia.k9.mail.MessagingException;
import com.mitalia.k9.mail.ServerSettings;
import com.mitalia.k9.mail.Store;
import com.mitalia.k9.helper.UrlEncodingHelper;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;

/**
 * A store on a server. Settings travel as a URI: scheme imap, pop3, smtp or webdav, followed by +ssl+ or
 * +tls+ for the connection security, and user info [AUTH:]user:password with user and password
 * UTF-8-encoded before java.net.URI quotes them.
 */
public abstract class RemoteStore extends Store {

    public static String createStoreUri(ServerSettings server) {
        return createUri(server);
    }

    public static String createUri(ServerSettings server) {
        String scheme = server.type.name().toLowerCase();
        if (server.connectionSecurity == ConnectionSecurity.SSL_TLS_REQUIRED) {
            scheme += "+ssl+";
        } else if (server.connectionSecurity == ConnectionSecurity.STARTTLS_REQUIRED) {
            scheme += "+tls+";
        }
        String userInfo = server.authenticationType + ":" + UrlEncodingHelper.encodeUtf8(server.username)
                + ":" + UrlEncodingHelper.encodeUtf8(server.password == null ? "" : server.password);
        try {
            return new URI(scheme, userInfo, server.host, server.port, null, null, null).toString();
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("Can't create URI for " + server.host, e);
        }
    }

    /**
     * Reads back a URI written by createUri or by GuessProvider2.changeProviderIncomingSetting.
     */
    public static ServerSettings decodeUri(String uri) throws MessagingException {
        try {
            URI u = new URI(uri);
            String[] scheme = u.getScheme().split("\\+");
            ServerSettings.Type type = ServerSettings.Type.valueOf(scheme[0].toUpperCase());
            ConnectionSecurity security = ConnectionSecurity.NONE;
            if (scheme.length > 1 && scheme[1].equals("ssl")) {
                security = ConnectionSecurity.SSL_TLS_REQUIRED;
            } else if (scheme.length > 1 && scheme[1].equals("tls")) {
                security = ConnectionSecurity.STARTTLS_REQUIRED;
            }
            AuthType auth = AuthType.PLAIN;
            String user = null;
            String password = null;
            String userInfo = u.getUserInfo();
            if (userInfo != null) {
                String[] parts = userInfo.split(":", -1);
                int i = 0;
                if (parts.length == 3) {
                    auth = AuthType.valueOf(parts[0]);
                    i = 1;
                }
                user = URLDecoder.decode(parts[i], "UTF-8");
                password = parts.length > i + 1 ? URLDecoder.decode(parts[i + 1], "UTF-8") : null;
            }
            return new ServerSettings(type, u.getHost(), u.getPort(), security, auth, user, password, null);
        } catch (Exception e) {
            throw new MessagingException("Invalid server URI: " + uri, e);
        }
    }
}
