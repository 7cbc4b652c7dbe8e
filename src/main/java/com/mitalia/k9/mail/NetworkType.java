package com.mitalia.k9.mail;

public enum NetworkType {
    WIFI,
    MOBILE,
    OTHER
}
