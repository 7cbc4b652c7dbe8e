package com.mitalia.k9;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's main settings, and the accounts saved in them.
 */
public class Preferences {
    private static final String KEY_ACCOUNTS = "accountEmails";
    private static Preferences preferences;

    private final Context context;
    private final SharedPreferences storage;

    private Preferences(Context context) {
        this.context = context;
        storage = context.getSharedPreferences("k9_preferences", Context.MODE_PRIVATE);
    }

    public static synchronized Preferences getPreferences(Context context) {
        Context app = context.getApplicationContext();
        if (preferences == null || preferences.context != app) {
            preferences = new Preferences(app);
        }
        return preferences;
    }

    public SharedPreferences getStorage() {
        return storage;
    }

    public List<Account> getAccounts() {
        List<Account> accounts = new ArrayList<>();
        String list = storage.getString(KEY_ACCOUNTS, "");
        for (String email : list.split("\n")) {
            if (!email.isEmpty()) {
                accounts.add(new Account(email, storage.getString(email + ".storeUri", null),
                        storage.getString(email + ".transportUri", null)));
            }
        }
        return accounts;
    }

    public void saveAccount(Account account) {
        String list = storage.getString(KEY_ACCOUNTS, "");
        if (!("\n" + list + "\n").contains("\n" + account.getEmail() + "\n")) {
            list = list.isEmpty() ? account.getEmail() : list + "\n" + account.getEmail();
        }
        storage.edit()
                .putString(KEY_ACCOUNTS, list)
                .putString(account.getEmail() + ".storeUri", account.getStoreUri())
                .putString(account.getEmail() + ".transportUri", account.getTransportUri())
                .commit();
    }
}
