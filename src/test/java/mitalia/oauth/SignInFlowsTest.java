/*
 * Drives each OAuth sign-in end to end: a browser flow coming back through a VIEW intent, a
 * device-account flow through AccountManager, in-app WebView dialogs and an implicit-token flow,
 * plus a password sign-in whose servers come from remote autoconfig. The local SignInServer
 * answers the provider URLs; browse makes one request and returns the redirect Location, which the
 * test hands back either as a new intent or to the dialog's WebViewClient. Completion is awaited
 * by polling while idling the main looper, then checked in the token preferences and in saved
 * accounts whose URIs carry XOAUTH2.
 */
package mitalia.oauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import com.android.volley.CacheDispatcher;
import com.android.volley.NetworkDispatcher;
import com.mitalia.k9.Account;
import com.mitalia.k9.Globals;
import com.mitalia.k9.Preferences;
import com.mitalia.k9.R;
import com.mitalia.k9.activity.MessageList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import mitalia.AolUtils;
import mitalia.App;
import mitalia.MailRuUtils;
import mitalia.YandexUtils;
import mitalia.activity.ActivityLoginScreen;
import standin.SignInServer;

/**
 * Each OAuth sign-in from its start, the stand-in sign-in server playing the provider and the
 * test playing the browser, to the stored tokens and the saved XOAUTH2 account.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInFlowsTest {
    /**
     * A new server per test, stopped in tearDown.
     */
    SignInServer server;
    /**
     * The controller is kept so a later intent can reach the same activity through newIntent.
     */
    ActivityController<ActivityLoginScreen> controller;
    ActivityLoginScreen screen;

    @Before
    public void setUp() throws Exception {
        server = SignInServer.start();
        controller = Robolectric.buildActivity(ActivityLoginScreen.class).setup();
        screen = controller.get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Plays the browser: asks the URL and gives back where the stand-in redirects. */
    static String browse(String url) throws Exception {
        // Spaces are replaced because URL does no encoding; redirects are not followed so the
        // Location header can be read, and any reply other than 302 fails with the URL as the
        // message.
        HttpURLConnection c = (HttpURLConnection) new URL(url.trim().replace(" ", "%20")).openConnection();
        c.setInstanceFollowRedirects(false);
        assertEquals(url, 302, c.getResponseCode());
        return c.getHeaderField("Location");
    }

    /**
     * Same polling as LoginTest.waitFor, with a fixed 20-second limit and a 20 ms sleep.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Volley's dispatcher threads alive now. */
    static Set<Thread> volleyThreads() {
        // Dispatcher threads are matched by type, so later checks can tell whether a request left
        // any running.
        Set<Thread> threads = new HashSet<>();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t instanceof NetworkDispatcher || t instanceof CacheDispatcher) threads.add(t);
        }
        return threads;
    }

    void signIn(String address) {
        // OAuth providers are signed in with an empty password.
        signIn(address, "");
    }

    void signIn(String address, String password) {
        ((EditText) screen.findViewById(R.id.account_email)).setText(address);
        ((EditText) screen.findViewById(R.id.account_password)).setText(password);
        screen.findViewById(R.id.sign_in).performClick();
        // Idling shows the dialogs posted by the click before the test looks for them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static SharedPreferences tokens() {
        return App.getPrefToken(RuntimeEnvironment.getApplication());
    }

    /**
     * Linear search by email; null until the account is saved.
     */
    static Account saved(String address) {
        for (Account a : Preferences.getPreferences(RuntimeEnvironment.getApplication()).getAccounts()) {
            if (a.getEmail().equals(address)) return a;
        }
        return null;
    }

    /** The saved account uses XOAUTH2 and the message list was started. */
    void assertSignedIn(String address, int type, String imapHost) throws Exception {
        // Waits for the save to happen, then checks XOAUTH2 in both URIs, the IMAP host, the
        // stored account type and that MessageList was started.
        waitFor(() -> saved(address) != null);
        Account account = saved(address);
        assertTrue(account.getStoreUri(), account.getStoreUri().contains("XOAUTH2") && account.getStoreUri().contains(imapHost));
        assertTrue(account.getTransportUri(), account.getTransportUri().contains("XOAUTH2"));
        assertEquals(type, App.getAccountType(tokens(), address));
        assertEquals(MessageList.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    static WebView webView(View v) {
        // Depth-first search; the first WebView found wins.
        if (v instanceof WebView) return (WebView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            WebView w = webView(((ViewGroup) v).getChildAt(i));
            if (w != null) return w;
        }
        return null;
    }

    /** The browser dialog's page is asked from the stand-in and its redirect handed to the dialog. */
    static void playDialogBrowser(String addressTyped) throws Exception {
        Dialog dialog = ShadowDialog.getLatestDialog();
        WebView web = webView(dialog.getWindow().getDecorView());
        // The URL the dialog's WebView loaded is the sign-in page to browse.
        String page = shadowOf(web).getLastLoadedUrl();
        // A typed address is added URI-encoded as a login_hint parameter; joining with & needs the
        // page URL to already have a query.
        String redirect = browse(addressTyped == null ? page : page + "&login_hint=" + Uri.encode(addressTyped));
        // true means the client handled the redirect itself instead of loading it, and it must
        // also dismiss the dialog.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect));
        assertTrue(shadowOf(dialog).hasBeenDismissed());
    }

    @Test
    public void gmailBrowserSignInFromLauncher() throws Exception {
        String address = "new.user@gmail.com";
        signIn(address);
        // The center button of the choice dialog takes the browser path, which starts an
        // ACTION_VIEW intent.
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonDialogCenter).performClick();
        Intent browser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());

        // The redirect the server returns becomes a BROWSABLE VIEW intent, as a browser would send
        // it.
        Intent back = new Intent(Intent.ACTION_VIEW, Uri.parse(browse(browser.getDataString())))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        List<ResolveInfo> handlers = screen.getPackageManager().queryIntentActivities(back, 0);
        // The manifest must send that redirect back to ActivityLoginScreen.
        assertEquals(ActivityLoginScreen.class.getName(), handlers.get(0).activityInfo.name);
        // Delivered to the same activity instance, as the browser's return would be.
        controller.newIntent(back);

        assertSignedIn(address, App.TYPE_GMAIL, "imap.gmail.com");
        // The browser flow also keeps a refresh token under the address plus KEY_REFRESH_TOKEN.
        assertNotNull(tokens().getString(address + App.KEY_REFRESH_TOKEN, null));
        assertTrue(App.isOauthAuthorized(screen, address));
    }

    @Test
    public void gmailDeviceSignInThroughAccountManager() throws Exception {
        AccountManager am = AccountManager.get(screen);
        // Without a registered "com.google" authenticator, adding the account could not proceed.
        shadowOf(am).addAuthenticator("com.google");
        String address = "device.user@gmail.com";
        signIn(address);
        // The left button takes the device path, which asks AccountManager to add an account with
        // the address filled in.
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonDialogLeft).performClick();
        assertEquals(address, shadowOf(am).peekNextAddAccountOptions().getString(AccountManager.KEY_ACCOUNT_NAME));
        android.accounts.Account onDevice = new android.accounts.Account(address, "com.google");
        // Adding the account to the shadow plays the user finishing on the device, which lets the
        // app save its account.
        shadowOf(am).addAccount(onDevice);
        assertSignedIn(address, App.TYPE_GMAIL, "imap.gmail.com");

        // The token provider is then expected to hand back the token AccountManager holds for the
        // mail scope; the call is made off the main thread.
        am.setAuthToken(onDevice, "oauth2:https://mail.google.com/", "token-of-the-device");
        assertEquals("token-of-the-device",
                TokenStoreTest.offMainThread(() -> Globals.getOAuth2TokenProvider().getToken(address, 5000)));
    }

    @Test
    public void microsoftSignInFromLauncherByDomain() throws Exception {
        String address = "new.user@outlook.com";
        // The outlook.com domain alone selects the Microsoft flow.
        signIn(address);
        playDialogBrowser(null);
        assertSignedIn(address, App.TYPE_MICROSOFT, "outlook.office365.com");
        // Here the access token is stored under the address plus KEY_TOKEN.
        assertNotNull(tokens().getString(address + App.KEY_TOKEN, null));
    }

    @Test
    public void yahooSignInForStoredAccountType() throws Exception {
        String address = "new.user@yahoo.com";
        // The account type is stored before signing in, and the check after it expects TYPE_YAHOO
        // to remain.
        App.setAccountType(screen, address, App.TYPE_YAHOO);
        signIn(address);
        playDialogBrowser(null);
        assertSignedIn(address, App.TYPE_YAHOO, "imap.mail.yahoo.com");
    }

    @Test
    public void yandexImplicitFlowStoresTheToken() throws Exception {
        String[] ready = new String[1];
        // The callback gets the address when the token is ready; a one-element array holds it
        // because the lambda can only capture an effectively final variable.
        YandexUtils.displayDialogOauth2(screen, "new.user@yandex.com", a -> ready[0] = a);
        shadowOf(Looper.getMainLooper()).idle();
        playDialogBrowser(null);
        waitFor(() -> ready[0] != null);
        assertEquals("new.user@yandex.com", ready[0]);
        assertTrue(App.isOauthAuthorized(screen, ready[0]));
        // The implicit flow leaves no refresh token.
        assertNull(tokens().getString(ready[0] + App.KEY_REFRESH_TOKEN, null));
    }

    @Test
    public void aolAndMailRuDialogsRunAgainstTheStandIn() throws Exception {
        // Baselines: the server's request count and the dispatcher threads already alive.
        int before = server.requests();
        Set<Thread> threadsBefore = volleyThreads();
        AolUtils.displayDialogOauth2(screen);
        playDialogBrowser("someone@aol.com");
        MailRuUtils.displayDialogOauth2(screen);
        playDialogBrowser("someone@mail.ru");
        // browse makes one request per dialog, so at least two more have to come from the app
        // itself.
        waitFor(() -> server.requests() >= before + 4);
        shadowOf(Looper.getMainLooper()).idle();
        // These flows write nothing into the token preferences.
        assertTrue(tokens().getAll().isEmpty());
        // No request leaves its threads running, and the token reply is not written to the log.
        waitFor(() -> threadsBefore.containsAll(volleyThreads()));
        // No log message may contain the "access_token" field of a token reply.
        assertTrue(ShadowLog.getLogs().stream().noneMatch(l -> l.msg.contains("\"access_token\"")));
    }

    @Test
    public void passwordSignInFindsTheServersThroughRemoteAutoconfig() throws Exception {
        // posteo.de has no bundled settings, so the servers come from the autoconfig answer.
        signIn("someone@posteo.de", "secret");
        waitFor(() -> saved("someone@posteo.de") != null);
        Account account = saved("someone@posteo.de");
        // IMAP on 993 and SMTP on 465, both over TLS, at posteo.de.
        assertTrue(account.getStoreUri(), account.getStoreUri().startsWith("imap+ssl+://") && account.getStoreUri().endsWith("@posteo.de:993"));
        assertTrue(account.getTransportUri(), account.getTransportUri().startsWith("smtp+ssl+://") && account.getTransportUri().endsWith("@posteo.de:465"));
    }
}
