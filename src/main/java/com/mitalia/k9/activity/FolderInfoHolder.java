package com.mitalia.k9.activity;

public class FolderInfoHolder {
    public String name;
}
