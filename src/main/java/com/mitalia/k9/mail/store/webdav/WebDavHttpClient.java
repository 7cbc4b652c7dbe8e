package com.mitalia.k9.mail.store.webdav;

import android.util.Base64;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends the HTTP requests of a WebDAV store, with basic authentication.
 */
public class WebDavHttpClient {
    private static final int TIMEOUT_MILLIS = 30000;

    public static class WebDavHttpClientFactory {
        public WebDavHttpClient create() {
            return new WebDavHttpClient();
        }
    }

    /**
     * Sends one GET request for the URL and gives the HTTP status of the answer.
     */
    public int get(URL url, String username, String password) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            String credentials = username + ":" + (password == null ? "" : password);
            connection.setRequestProperty("Authorization",
                    "Basic " + Base64.encodeToString(credentials.getBytes("UTF-8"), Base64.NO_WRAP));
            return connection.getResponseCode();
        } finally {
            connection.disconnect();
        }
    }
}
