package com.mitalia.k9;

/**
 * A mail account: its address and the URIs of its incoming store and outgoing transport.
 */
public class Account {
    private final String email;
    private String storeUri;
    private String transportUri;

    public Account(String email) {
        this.email = email;
    }

    Account(String email, String storeUri, String transportUri) {
        this.email = email;
        this.storeUri = storeUri;
        this.transportUri = transportUri;
    }

    public String getEmail() {
        return email;
    }

    public String getStoreUri() {
        return storeUri;
    }

    public void setStoreUri(String storeUri) {
        this.storeUri = storeUri;
    }

    public String getTransportUri() {
        return transportUri;
    }

    public void setTransportUri(String transportUri) {
        this.transportUri = transportUri;
    }

    public void save(Preferences preferences) {
        preferences.saveAccount(this);
    }
}
