package com.mitalia.k9.mail;

import com.mitalia.k9.mail.store.RemoteStore;

/**
 * Sends mail. Its settings are a URI such as smtp+tls+://user:password@host:587.
 */
public abstract class Transport {

    public static String createTransportUri(ServerSettings server) {
        return RemoteStore.createUri(server);
    }

    public abstract void open() throws MessagingException;

    public abstract void close();
}
