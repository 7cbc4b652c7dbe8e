/*
 * Checks WebDAV settings by decoding a store or transport URI into host, port, security and
 * credentials, then making one GET of the server root with that user and password. checkSettings
 * uses this store's URI and a client from its factory; the static checkServer takes any URI and
 * client, which is how WebDavTransport reuses it. The HTTP status decides the outcome: 401 becomes
 * an authentication failure, and any other status outside 2xx becomes a general messaging failure.
 */
package com.mitalia.k9.mail.store.webdav;

import com.mitalia.k9.mail.AuthenticationFailedException;
import com.mitalia.k9.mail.ConnectionSecurity;
import com.mitalia.k9.mail.MessagingException;
import com.mitalia.k9.mail.ServerSettings;
import com.mitalia.k9.mail.store.RemoteStore;
import com.mitalia.k9.mail.store.StoreConfig;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class WebDavStore extends RemoteStore {
    private final StoreConfig storeConfig;
    private final WebDavHttpClient.WebDavHttpClientFactory clientFactory;

    public WebDavStore(StoreConfig storeConfig, WebDavHttpClient.WebDavHttpClientFactory clientFactory) {
        this.storeConfig = storeConfig;
        this.clientFactory = clientFactory;
    }

    public void checkSettings() throws MessagingException {
        checkServer(storeConfig.getStoreUri(), clientFactory.create());
    }

    /**
     * Sends one authenticated request to the server of a webdav URI (https unless the URI's security
     * is none).
     */
    public static void checkServer(String uri, WebDavHttpClient client) throws MessagingException {
        ServerSettings server = decodeUri(uri);
        int status;
        try {
            // Every security setting other than NONE is sent as https.
            String scheme = server.connectionSecurity == ConnectionSecurity.NONE ? "http" : "https";
            status = client.get(new URL(scheme, server.host, server.port, "/"), server.username, server.password);
        } catch (IOException e) {
            throw new MessagingException("Can't reach WebDAV server " + server.host, e);
        }
        if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {
            throw new AuthenticationFailedException("WebDAV server " + server.host + " refused the login");
        } else if (status / 100 != 2) {
            throw new MessagingException("WebDAV server " + server.host + " answered HTTP " + status);
        }
    }
}
