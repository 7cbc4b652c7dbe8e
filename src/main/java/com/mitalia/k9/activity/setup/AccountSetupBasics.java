package com.mitalia.k9.activity.setup;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.mitalia.k9.Account;
import com.mitalia.k9.Preferences;
import com.mitalia.k9.R;
import com.mitalia.k9.activity.MessageList;

import org.xmlpull.v1.XmlPullParser;

import java.net.URI;

import mitalia.AccountUtils;
import mitalia.StatusBar;
import mitalia.activity.ActivityLoginScreen;
import mitalia.oauth.OauthUtils;
import mitalia.utils.EmailUtils;
import mitalia.utils.GuessProvider2;
import mitalia.utils.Providers;

/**
 * The account screen: an address and a password. A known provider, from the bundled lists or the
 * remote autoconfig service, gives the servers; otherwise they are guessed. The account is then
 * saved and the message list opens.
 */
public class AccountSetupBasics extends Activity implements Providers.ProviderCaller {

    public static class Provider {
        public String id;
        public String label;
        public String domain;
        public String note;
        public URI incomingUriTemplate;
        public String incomingUsernameTemplate;
        public URI outgoingUriTemplate;
        public String outgoingUsernameTemplate;

        @Override
        public String toString() {
            return Providers.toString(this);
        }

        public String toStringIncoming() {
            return Providers.toStringIncoming(this);
        }

        public String toStringOutgoing() {
            return Providers.toStringOutgoing(this);
        }
    }

    /**
     * Shows the guess's messages in the progress line; callable from any thread.
     */
    public class GuessHandler extends Handler {
        GuessHandler() {
            super(Looper.getMainLooper());
        }

        public void showMessage(final String message) {
            post(() -> showProgress(true, message));
        }
    }

    public final GuessHandler guessHandler = new GuessHandler();

    protected EditText mEmailView;
    protected EditText mPasswordView;
    protected Button mSignInButton;
    protected View mProgressArea;
    protected TextView mProgressMessage;
    protected Provider mProvider;
    protected String mEmail;
    protected boolean mUsingXoauth2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_setup_basics);
        initializeActionBar(this, getActionBar());
        StatusBar.changeColor(this, null, null, null);
        mEmailView = findViewById(R.id.account_email);
        mPasswordView = findViewById(R.id.account_password);
        mSignInButton = findViewById(R.id.sign_in);
        mProgressArea = findViewById(R.id.progress_area);
        mProgressMessage = findViewById(R.id.progress_message);
        mSignInButton.setOnClickListener(v -> onSignIn());
    }

    protected void onSignIn() {
        String email = mEmailView.getText().toString().trim();
        String password = mPasswordView.getText().toString();
        if (!EmailUtils.isValid(email)) {
            mEmailView.setError(getString(R.string.account_setup_error_email));
            return;
        }
        mEmail = email;
        if (OauthUtils.isOauthAccount(email) || OauthUtils.isOauth2Typed(this, email)) {
            OauthUtils.displayDialogOauth2(this, email, account -> {
                if (this instanceof ActivityLoginScreen) {
                    ((ActivityLoginScreen) this).onEmailTokenReady(account);
                }
            });
            return;
        }
        if (password.isEmpty()) {
            mPasswordView.setError(getString(R.string.account_setup_error_password));
            return;
        }
        mUsingXoauth2 = false;
        Provider provider = Providers.findBestProvider(this, this, AccountUtils.splitEmail(email)[1], true);
        if (provider != null) {
            setmProvider(provider);
            finishAutoSetup(email);
        }
    }

    @Override
    public void onPreExecute() {
        showProgress(true, getString(R.string.account_setup_check_settings_check_incoming_msg));
    }

    @Override
    public void onPostExecute(Provider provider) {
        if (provider != null) {
            setmProvider(provider);
            finishAutoSetup(mEmail);
        } else {
            new GuessProvider2(mEmail).guess(this, mEmail, false, mPasswordView.getText().toString());
        }
    }

    public void showProgress(boolean show) {
        mProgressArea.setVisibility(show ? View.VISIBLE : View.GONE);
        mSignInButton.setEnabled(!show);
    }

    public void showProgress(boolean show, String message) {
        showProgress(show);
        mProgressMessage.setText(message);
    }

    public void setmProvider(Provider provider) {
        mProvider = provider;
    }

    /**
     * Makes the account for the address from mProvider, saves it and opens the message list.
     */
    public void finishAutoSetup(String email) {
        Account account = new Account(email);
        String password = mUsingXoauth2 ? "" : mPasswordView.getText().toString();
        GuessProvider2.changeProviderIncomingSetting(mProvider, account, password, mUsingXoauth2);
        GuessProvider2.changeProviderOutgoingSetting(mProvider, account, password, mUsingXoauth2);
        account.save(Preferences.getPreferences(this));
        startActivity(new Intent(this, MessageList.class));
        finish();
    }

    /**
     * No server answered for the address: the user is told that its settings must be entered.
     */
    public void onManualSetup() {
        showProgress(false, getString(R.string.account_setup_manual_setup_msg, mEmail));
    }

    public static Provider findProviderForDomain(Activity activity, String domain) {
        return findProviderForDomain(activity, domain, false);
    }

    /**
     * Looks the domain up in res/xml/providers.xml; with checkBundledAutoconfig the bundled
     * autoconfig list is asked first. Null when neither knows the domain.
     */
    public static Provider findProviderForDomain(Activity activity, String domain, boolean checkBundledAutoconfig) {
        if (checkBundledAutoconfig) {
            Provider provider = Providers.findProviderLocalThunderBird(activity, domain);
            if (provider != null) {
                return provider;
            }
        }
        try (XmlResourceParser xml = activity.getResources().getXml(R.xml.providers)) {
            Provider provider = null;
            int event;
            while ((event = xml.next()) != XmlPullParser.END_DOCUMENT) {
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                if ("provider".equals(xml.getName())) {
                    provider = null;
                    if (domain.equalsIgnoreCase(xml.getAttributeValue(null, "domain"))) {
                        provider = new Provider();
                        provider.id = xml.getAttributeValue(null, "id");
                        provider.label = xml.getAttributeValue(null, "label");
                        provider.domain = xml.getAttributeValue(null, "domain");
                        provider.note = xml.getAttributeValue(null, "note");
                    }
                } else if ("incoming".equals(xml.getName()) && provider != null) {
                    provider.incomingUriTemplate = new URI(xml.getAttributeValue(null, "uri"));
                    provider.incomingUsernameTemplate = xml.getAttributeValue(null, "username");
                } else if ("outgoing".equals(xml.getName()) && provider != null) {
                    provider.outgoingUriTemplate = new URI(xml.getAttributeValue(null, "uri"));
                    provider.outgoingUsernameTemplate = xml.getAttributeValue(null, "username");
                    return provider;
                }
            }
        } catch (Exception e) {
            Log.e("ProviderProbe", "Error reading providers: " + e.getMessage());
        }
        return null;
    }

    /**
     * Puts the custom bar (title and overflow button) into the action bar and returns its view.
     */
    public static View initializeActionBar(Activity activity, ActionBar actionBar) {
        View view = activity.getLayoutInflater().inflate(R.layout.actionbar_custom, null);
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setCustomView(view);
        }
        return view;
    }
}
