/*
 * Tests sign-in from the launcher with an address and password: a bundled provider saved directly,
 * field validation, no server answering, a domain guessed against a local GreenMail server, and a
 * wrong password. Saved accounts are read back through Preferences, and their store and transport
 * URIs are decoded with RemoteStore to check host, port, security and credentials. Slow probes are
 * awaited by idling the main looper until a condition holds or a timeout fails the test.
 */
package mitalia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.mitalia.k9.Account;
import com.mitalia.k9.Preferences;
import com.mitalia.k9.R;
import com.mitalia.k9.activity.MessageList;
import com.mitalia.k9.mail.ConnectionSecurity;
import com.mitalia.k9.mail.ServerSettings;
import com.mitalia.k9.mail.store.RemoteStore;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Sign-in from the launcher with an address and a password.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // GreenMail's TLS servers ask for cipher suites Conscrypt lacks
public class LoginTest {
    /**
     * The asserted hosts show that the guessing uses this domain as the server host, which is
     * where GreenMail listens.
     */
    private static final String ADDRESS = "ann@localhost.localdomain";
    private ActivityLoginScreen screen;
    private GreenMail mailServer;

    @Before
    public void startApp() {
        screen = Robolectric.buildActivity(ActivityLoginScreen.class).setup().get();
    }

    @After
    public void stopMailServer() {
        // Only tests that started a server stop one.
        if (mailServer != null) {
            mailServer.stop();
        }
    }

    /**
     * A mail server for the address's domain on the standard ports that the guess tables try.
     */
    private void startMailServer() {
        // GreenMail's TLS servers read their keystore from system properties, so these are set
        // before it starts.
        System.setProperty("greenmail.tls.keystore.file", System.getProperty("standins.keystore"));
        System.setProperty("greenmail.tls.keystore.password", "changeit");
        // ServerSetup.ALL starts the SMTP, POP3 and IMAP servers and their TLS forms on the
        // standard ports, including the 993 and 465 asserted later.
        mailServer = new GreenMail(ServerSetup.ALL);
        mailServer.start();
        // The login is the full address, which matches the username asserted after the guess.
        mailServer.setUser(ADDRESS, ADDRESS, "secret");
    }

    private void signIn(String email, String password) {
        ((EditText) screen.findViewById(R.id.account_email)).setText(email);
        ((EditText) screen.findViewById(R.id.account_password)).setText(password);
        screen.findViewById(R.id.sign_in).performClick();
    }

    /**
     * Polls: checks the condition, fails with "timed out" after the deadline, otherwise idles the
     * main looper so posted results run and sleeps 50 ms so background threads can move on.
     */
    static void waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    private String progressMessage() {
        return ((TextView) screen.findViewById(R.id.progress_message)).getText().toString();
    }

    @Test
    public void bundledProviderSavesTheAccountAndOpensMessageList() throws Exception {
        // The password holds @, :, % and a space, all significant in URIs, so the asserts check
        // that it survives encoding into the stored URIs and decoding back.
        signIn("ann@gmx.com", "p@ss:w%rd 1");

        List<Account> accounts = Preferences.getPreferences(screen).getAccounts();
        assertEquals(1, accounts.size());
        ServerSettings in = RemoteStore.decodeUri(accounts.get(0).getStoreUri());
        assertEquals(ServerSettings.Type.IMAP, in.type);
        assertEquals("imap.gmx.com", in.host);
        assertEquals(993, in.port);
        assertEquals(ConnectionSecurity.SSL_TLS_REQUIRED, in.connectionSecurity);
        assertEquals("ann@gmx.com", in.username);
        assertEquals("p@ss:w%rd 1", in.password);
        ServerSettings out = RemoteStore.decodeUri(accounts.get(0).getTransportUri());
        assertEquals("mail.gmx.com", out.host);
        assertEquals(587, out.port);
        assertEquals(ConnectionSecurity.STARTTLS_REQUIRED, out.connectionSecurity);
        assertEquals("p@ss:w%rd 1", out.password);

        // No waiting is needed: for a bundled provider everything is done by the time the click
        // returns.
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(MessageList.class.getName(), next.getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void invalidAddressOrEmptyPasswordIsRefusedOnItsField() {
        // A malformed address puts an error on the email field.
        signIn("not-an-address", "secret");
        assertEquals(screen.getString(R.string.account_setup_error_email),
                ((EditText) screen.findViewById(R.id.account_email)).getError().toString());
        // A valid address with an empty password puts the error on the password field instead.
        signIn("ann@gmx.com", "");
        assertEquals(screen.getString(R.string.account_setup_error_password),
                ((EditText) screen.findViewById(R.id.account_password)).getError().toString());
        // Neither refused attempt saves an account or opens another screen.
        assertTrue(Preferences.getPreferences(screen).getAccounts().isEmpty());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void noServerAnsweringEndsInManualSetup() throws Exception {
        // A domain under .invalid never resolves, so every guess fails and the flow falls back to
        // manual setup.
        signIn("ann@nowhere.invalid", "secret");
        String manual = screen.getString(R.string.account_setup_manual_setup_msg, "ann@nowhere.invalid");
        waitFor(() -> manual.equals(progressMessage()), 60000);
        assertTrue(Preferences.getPreferences(screen).getAccounts().isEmpty());
        // The sign-in button is enabled again for another try.
        assertTrue(screen.findViewById(R.id.sign_in).isEnabled());
    }

    @Test
    public void unknownDomainIsGuessedAgainstItsMailServer() throws Exception {
        startMailServer();
        signIn(ADDRESS, "secret");
        // The settings found are offered in a dialog; its left button accepts them and saves the
        // account.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 90000);
        AlertDialog found = ShadowAlertDialog.getLatestAlertDialog();
        found.findViewById(R.id.buttonDialogLeft).performClick();

        Account account = Preferences.getPreferences(screen).getAccounts().get(0);
        ServerSettings in = RemoteStore.decodeUri(account.getStoreUri());
        assertEquals("localhost.localdomain", in.host);
        // IMAP over TLS on 993, and SMTP on 465.
        assertEquals(993, in.port);
        assertEquals(ConnectionSecurity.SSL_TLS_REQUIRED, in.connectionSecurity);
        assertEquals(ADDRESS, in.username);
        ServerSettings out = RemoteStore.decodeUri(account.getTransportUri());
        assertEquals("localhost.localdomain", out.host);
        assertEquals(465, out.port);
        assertEquals(MessageList.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void wrongPasswordEndsInTheAuthFailedMessage() throws Exception {
        startMailServer();
        signIn(ADDRESS, "wrong");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 90000);
        // Only the start is compared, because the message may continue after it.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Username or password incorrect."));
        assertTrue(Preferences.getPreferences(screen).getAccounts().isEmpty());
        // Nothing is saved, and the button is enabled again.
        assertTrue(screen.findViewById(R.id.sign_in).isEnabled());
    }
}
