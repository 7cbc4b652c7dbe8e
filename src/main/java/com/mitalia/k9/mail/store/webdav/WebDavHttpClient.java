package com.mitalia.k9.mail.store.webdav;

public class WebDavHttpClient {

    public static class WebDavHttpClientFactory {
    }
}
