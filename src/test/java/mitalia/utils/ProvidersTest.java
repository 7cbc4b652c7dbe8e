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
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileInputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import mitalia.activity.ActivityLoginScreen;

@RunWith(RobolectricTestRunner.class)
public class ProvidersTest {

    private static final String CONFIG = "<clientConfig><emailProvider id=\"example.com\"><domain>example.org</domain>"
            + "<incomingServer type=\"pop3\"><hostname>pop.example.org</hostname><port>995</port><socketType>SSL</socketType>"
            + "<username>%EMAILLOCALPART%</username></incomingServer>"
            + "<incomingServer type=\"imap\"><hostname>imap.example.org</hostname><port>143</port><socketType>STARTTLS</socketType>"
            + "<username>%EMAILADDRESS%</username></incomingServer>"
            + "<outgoingServer type=\"smtp\"><hostname>smtp.example.org</hostname><port>465</port><socketType>SSL</socketType>"
            + "<username>%EMAILADDRESS%</username></outgoingServer></emailProvider></clientConfig>";

    private final ActivityLoginScreen act = Robolectric.buildActivity(ActivityLoginScreen.class).setup().get();
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private HttpsServer server;

    /** A minimal autoconfig site on 127.0.0.1:443 (the hosts file sends autoconfig.thunderbird.net there). */
    private void startAutoconfig() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(new FileInputStream(System.getProperty("standins.keystore")), "changeit".toCharArray());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        for (long end = System.currentTimeMillis() + 120_000; server == null; Thread.sleep(500)) {
            try {
                server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            } catch (BindException busy) { // another test JVM holds the port: wait for it
                if (System.currentTimeMillis() > end) throw busy;
            }
        }
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", ex -> {
            String uri = ex.getRequestURI().toString();
            requests.add(ex.getRequestMethod() + " " + uri);
            String body = uri.equals("/v1.1/?C=S;O=D") ? "<a href=\"?C=N;O=D\">Name</a><a href=\"example.org\">example.org</a>"
                    : uri.equals("/v1.1/example.org") ? CONFIG : null;
            byte[] b = (body == null ? "missing" : body).getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(body == null ? 404 : 200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        server.start();
    }

    @After
    public void stop() {
        if (server != null) server.stop(0);
    }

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
        GuessProvider2.testShowAllProviders(null, "example.org");
        assertNull(ShadowDialog.getLatestDialog());
        GuessProvider2.testShowAllProviders(act, "example.org");
        String msg = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(msg.startsWith("Total incoming: 156\n=====Nr 0=====" + Providers.toStringIncoming(
                GuessProvider2.getConfigurationTableIncoming("example.org").get(0))));
        assertTrue(msg.contains("Total outgoing: 126\n=====Nr 0====="));
        assertTrue(msg.contains("imap+ssl+://mail.example.org:993") && msg.contains("smtp://smtp.pop.example.org:25"));
    }

    @Test
    public void remoteAutoconfigDiagnostics() throws Exception {
        startAutoconfig();
        Providers.testProviderRemoteThunderBird(act, "example.org");
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog d = ShadowDialog.getLatestDialog();
        String shown = text(d, R.id.textViewDialogMessage);
        assertTrue(shown, shown.contains("domain: example.com\n---incomingUriTemplate---\nimap+tls+://imap.example.org:143\n"
                + "---incomingUsernameTemplate---\n$email\n---outgoingUriTemplate---\nsmtp+ssl+://smtp.example.org:465"));
        assertEquals("example.com", text(d, R.id.buttonDialogLeft));
        d.findViewById(R.id.buttonDialogLeft).performClick();
        Intent view = shadowOf(act).getNextStartedActivity();
        assertEquals("https://autoconfig.thunderbird.net/v1.1/example.com", view.getDataString());
        assertFalse(d.isShowing());

        Providers.testProviderRemoteThunderBird(act, "nothing.test"); // 404
        waitFor(() -> ShadowDialog.getLatestDialog() != d);
        assertEquals("null", text(ShadowDialog.getLatestDialog(), R.id.textViewDialogMessage));
        assertEquals("nothing.test", text(ShadowDialog.getLatestDialog(), R.id.buttonDialogLeft));

        Dialog before = ShadowDialog.getLatestDialog();
        Providers.getProvidersRemote(act);
        waitFor(() -> ShadowDialog.getLatestDialog() != before);
        assertEquals("find 1 domains\ndone", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        String file = new String(Files.readAllBytes(mitalia.FilesUtils.getPublicFile("providers_thund", "xml").toPath()));
        assertTrue(file.startsWith("\n\n<clientConfig><emailProvider id=\"example.org\"><incomingServer"));

        requests.clear();
        String[] got = {"unset"};
        Thread t = new Thread(() -> got[0] = Providers.queryProvider("https://autoconfig.thunderbird.net/v1.1/?C=S;O=D", act));
        t.start();
        waitFor(() -> !t.isAlive());
        assertNull(got[0]);
        assertEquals(List.of("POST /v1.1/?C=S;O=D"), requests);
    }
}
