package com.mitalia.k9.mail;

/**
 * Transport security of a connection to a mail server.
 */
public enum ConnectionSecurity {
    NONE,
    STARTTLS_REQUIRED,
    SSL_TLS_REQUIRED
}
