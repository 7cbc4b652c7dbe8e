package com.mitalia.k9.mail;

/**
 * How a client proves who it is to a mail server.
 */
public enum AuthType {
    PLAIN,
    XOAUTH2
}
