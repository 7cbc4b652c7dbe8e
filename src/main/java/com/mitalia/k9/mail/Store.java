package com.mitalia.k9.mail;

/**
 * A place that holds mail.
 */
public abstract class Store {
}
