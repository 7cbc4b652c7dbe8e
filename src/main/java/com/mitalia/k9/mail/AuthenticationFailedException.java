package com.mitalia.k9.mail;

/**
 * The server refused the login.
 */
public class AuthenticationFailedException extends MessagingException {

    public AuthenticationFailedException(String message) {
        super(message);
    }

    public AuthenticationFailedException(String message, Throwable cause) {
        super(message, cause);
    }
}
