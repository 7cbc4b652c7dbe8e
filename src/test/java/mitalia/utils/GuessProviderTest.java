package mitalia.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.mitalia.k9.Account;
import com.mitalia.k9.Preferences;
import com.mitalia.k9.R;
import com.mitalia.k9.activity.MessageList;
import com.mitalia.k9.activity.setup.AccountSetupBasics.Provider;
import com.mitalia.k9.mail.ConnectionSecurity;
import com.mitalia.k9.mail.ServerSettings;
import com.mitalia.k9.mail.store.RemoteStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import mitalia.activity.ActivityLoginScreen;

/** Needs the real mail layer (IMAP/POP3/SMTP checks); GreenMail listens on the standard TLS ports. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // GreenMail's TLS servers ask for cipher suites Conscrypt lacks
public class GuessProviderTest {

    private GreenMail greenMail;

    @After
    public void stop() {
        if (greenMail != null) greenMail.stop();
    }

    @Test
    public void guessFindsTheImapsAndSmtpsServersOfTheDomain() throws Exception {
        // Each candidate is tried with the password: none is unencrypted.
        for (Provider p : GuessProvider.getConfigurationTableIncoming("localhost")) {
            // The scheme must end in +ssl+ or +tls+, as in imap+ssl+ or smtp+tls+; a bare imap or
            // pop3 fails the match.
            assertTrue(p.incomingUriTemplate.toString(), p.incomingUriTemplate.getScheme().matches(".*\\+(ssl|tls)\\+"));
        }
        for (Provider p : GuessProvider.getConfigurationTableOutgoing("localhost")) {
            assertTrue(p.outgoingUriTemplate.toString(), p.outgoingUriTemplate.getScheme().matches(".*\\+(ssl|tls)\\+"));
        }
        // GreenMail's TLS servers use the same keystore as SignInServer, named by the
        // standins.keystore property, with the password changeit.
        System.setProperty("greenmail.tls.keystore.file", System.getProperty("standins.keystore"));
        System.setProperty("greenmail.tls.keystore.password", "changeit");
        ServerSetup[] setups = new ServerSetup[ServerSetup.SMTPS_POP3S_IMAPS.length];
        for (int i = 0; i < setups.length; i++) setups[i] = ServerSetup.SMTPS_POP3S_IMAPS[i].createCopy("127.0.0.1");
        for (long end = System.currentTimeMillis() + 180_000; greenMail == null; Thread.sleep(1000)) {
            GreenMail gm = new GreenMail(setups);
            try {
                gm.start();
                greenMail = gm;
            } catch (RuntimeException portBusy) { // another test JVM holds a mail port: wait for it
                // Stopping the failed instance frees any port it did bind before the next attempt
                // a second later. After 180 s the bind error is rethrown.
                gm.stop();
                if (System.currentTimeMillis() > end) throw portBusy;
            }
        }
        greenMail.setUser("user@localhost", "user@localhost", "secret");

        ActivityLoginScreen act = Robolectric.buildActivity(ActivityLoginScreen.class).setup().get();
        ((TextView) act.findViewById(R.id.account_password)).setText("secret");
        new GuessProvider("user@localhost").guess(act, "user@localhost", false, "secret");
        String manual = act.getString(R.string.account_setup_manual_setup_msg, "user@localhost");
        TextView progress = act.findViewById(R.id.progress_message);
        // The loop ends when the activity finishes, when the progress text shows the manual-setup
        // message, or after 240 s. The MessageList check below tells which of these happened.
        for (long end = System.currentTimeMillis() + 240_000; !act.isFinishing() && !manual.equals(
                progress.getText().toString()) && System.currentTimeMillis() < end; Thread.sleep(50)) {
            // Idling runs whatever has been posted to the main looper, so the progress text and
            // the activity state can change between polls.
            shadowOf(Looper.getMainLooper()).idle();
        }
        Intent next = shadowOf(act).getNextStartedActivity();
        assertEquals(MessageList.class.getName(), next.getComponent().getClassName());
        Account account = Preferences.getPreferences(act).getAccounts().get(0);
        // The first IMAP entry that answers on localhost: imaps on 993, with the whole address as user.
        ServerSettings in = RemoteStore.decodeUri(account.getStoreUri());
        assertEquals(ServerSettings.Type.IMAP, in.type);
        assertEquals(ConnectionSecurity.SSL_TLS_REQUIRED, in.connectionSecurity);
        assertEquals("localhost:993 user@localhost secret", in.host + ":" + in.port + " " + in.username + " " + in.password);
        ServerSettings out = RemoteStore.decodeUri(account.getTransportUri());
        assertEquals(ConnectionSecurity.SSL_TLS_REQUIRED, out.connectionSecurity);
        // Outgoing must be on port 465, the SMTPS port of ServerSetup, with TLS required.
        assertEquals("localhost:465", out.host + ":" + out.port);
    }
}
