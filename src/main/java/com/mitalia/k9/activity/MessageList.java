package com.mitalia.k9.activity;

import mitalia.DrawerActivity;

/**
 * The screen shown once an account is set up.
 */
public class MessageList extends DrawerActivity {
}
