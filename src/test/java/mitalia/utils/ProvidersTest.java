/*
 * Checks the diagnostic dialogs of GuessProvider2 and Providers from a login screen activity. One
 * test formats both candidate tables of a domain into an alert. The other serves Thunderbird
 * autoconfig files from SignInServer and checks four things: the result dialog for a known and an
 * unknown domain, the download of the provider index to a public file, and queryProvider on a URL
 * that names no domain.
 */
package mitalia.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.mitalia.k9.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import mitalia.activity.ActivityLoginScreen;
import standin.SignInServer;

@RunWith(RobolectricTestRunner.class)
public class ProvidersTest {

    /**
     * JUnit makes a new test instance for each test method, so each test gets a freshly set-up
     * activity.
     */
    private final ActivityLoginScreen act = Robolectric.buildActivity(ActivityLoginScreen.class).setup().get();
    private SignInServer server;

    @After
    public void stop() {
        if (server != null) server.stop();
    }

    /**
     * Polls for up to 20 s, idling the main looper every 20 ms so that results posted to it from
     * background threads are handled. The final assert turns a timeout into a failure.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20_000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    @Test
    public void showAllProvidersListsBothGuessTables() {
        // With a null activity no dialog is shown.
        GuessProvider2.testShowAllProviders(null, "example.org");
        assertNull(ShadowDialog.getLatestDialog());
        GuessProvider2.testShowAllProviders(act, "example.org");
        String msg = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        // The message opens with the incoming count, 104, then entry 0 of the incoming table as
        // toStringIncoming formats it. The outgoing part follows with its own count, 84.
        assertTrue(msg.startsWith("Total incoming: 104\n=====Nr 0=====" + Providers.toStringIncoming(
                GuessProvider2.getConfigurationTableIncoming("example.org").get(0))));
        assertTrue(msg.contains("Total outgoing: 84\n=====Nr 0====="));
        assertTrue(msg.contains("imap+ssl+://mail.example.org:993") && msg.contains("smtp+tls+://smtp.pop.example.org:25"));
        // The guess tries each candidate with the user's password: none is unencrypted.
        assertFalse(msg.contains("imap://") || msg.contains("pop3://") || msg.contains("smtp://"));
    }

    @Test
    public void remoteAutoconfigDiagnostics() throws Exception {
        server = SignInServer.start(); // autoconfig.thunderbird.net, serving stubs/autoconfig
        Providers.testProviderRemoteThunderBird(act, "posteo.de");
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog d = ShadowDialog.getLatestDialog();
        String shown = text(d, R.id.textViewDialogMessage);
        assertTrue(shown, shown.contains("domain: posteo.de\n---incomingUriTemplate---\nimap+ssl+://posteo.de:993\n"
                + "---incomingUsernameTemplate---\n$email\n---outgoingUriTemplate---\nsmtp+ssl+://posteo.de:465"));
        // The left button is labelled with the domain. Clicking it starts a view of that domain's
        // autoconfig URL and dismisses the dialog.
        assertEquals("posteo.de", text(d, R.id.buttonDialogLeft));
        d.findViewById(R.id.buttonDialogLeft).performClick();
        Intent view = shadowOf(act).getNextStartedActivity();
        assertEquals("https://autoconfig.thunderbird.net/v1.1/posteo.de", view.getDataString());
        assertFalse(d.isShowing());

        // The data folder holds no nothing.test file, so the server answers 404 and the dialog
        // message reads null.
        Providers.testProviderRemoteThunderBird(act, "nothing.test"); // 404
        waitFor(() -> ShadowDialog.getLatestDialog() != d);
        assertEquals("null", text(ShadowDialog.getLatestDialog(), R.id.textViewDialogMessage));
        assertEquals("nothing.test", text(ShadowDialog.getLatestDialog(), R.id.buttonDialogLeft));

        Dialog before = ShadowDialog.getLatestDialog();
        // getProvidersRemote reads the /v1.1/ index listing. The two domains it finds end up as
        // emailProvider entries in the public file providers_thund.xml.
        Providers.getProvidersRemote(act);
        waitFor(() -> ShadowDialog.getLatestDialog() != before);
        assertEquals("find 2 domains\ndone", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        String file = new String(Files.readAllBytes(mitalia.FilesUtils.getPublicFile("providers_thund", "xml").toPath()));
        assertTrue(file.contains("<emailProvider id=\"posteo.de\">") && file.contains("<emailProvider id=\"mailbox.org\">"));
        assertFalse(file.contains("<domain>"));

        int asked = server.requests();
        String[] got = {"unset"};
        // queryProvider runs on its own thread while waitFor idles the main looper; the
        // one-element array lets the lambda hand back its result.
        Thread t = new Thread(() -> got[0] = Providers.queryProvider("https://autoconfig.thunderbird.net/v1.1/", act));
        t.start();
        waitFor(() -> !t.isAlive());
        assertNull(got[0]);
        // The index URL names no domain, so queryProvider gives null after exactly one request.
        assertEquals(asked + 1, server.requests());
    }
}
