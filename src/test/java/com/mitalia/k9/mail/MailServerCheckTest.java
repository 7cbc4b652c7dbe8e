/*
 * Drives the account-setup login checks end to end, the way GuessProvider2 runs them: it builds
 * store and transport URIs from a provider template, checks incoming settings through
 * checkIncomingSettings, and checks outgoing ones by opening and closing a transport. Before each
 * test GreenMail starts IMAP, POP3 and SMTP, each plain and with TLS, on free loopback ports with
 * one user, and it is stopped after each test. The tests cover accepted and refused logins,
 * unreachable servers and servers without STARTTLS, a password full of URI-reserved characters,
 * the XOAUTH2 exchange against hand-made line servers, and WebDAV basic authentication against the
 * JDK HTTP server.
 */
package com.mitalia.k9.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.mitalia.k9.Account;
import com.mitalia.k9.Globals;
import com.mitalia.k9.activity.setup.AccountSetupBasics;
import com.mitalia.k9.helper.UrlEncodingHelper;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.UnaryOperator;

import mitalia.App;
import mitalia.utils.GuessProvider2;

/**
 * The login checks of the mail layer, run as GuessProvider2 runs them, against GreenMail on loopback.
 * GreenMail's TLS sockets enable anonymous cipher suites that Conscrypt refuses: JSSE is kept here.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class MailServerCheckTest {
    /**
     * The '+' in the local part checks that the address survives being used as a URI username.
     */
    private static final String EMAIL = "al+ice@example.com";
    private static final String SECRET = "secret";
    /**
     * It holds '@', ':', '%' and a space, each of which means something in a URI's user-info. The
     * checks therefore pass only if the URIs encode the password and read it back exactly.
     */
    private static final String PASS = "p@ss:w%rd 1";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * StoreConfigBasic is an inner class, so its instances are made from this guess object.
     */
    private final GuessProvider2 guess = new GuessProvider2(EMAIL);
    private GreenMail greenMail;

    @Before
    public void startServers() {
        // GreenMail reads its TLS keystore from these system properties, so they must be set
        // before the servers start.
        System.setProperty("greenmail.tls.keystore.file", System.getProperty("standins.keystore"));
        System.setProperty("greenmail.tls.keystore.password", "changeit");
        String[] protocols = {"imap", "imaps", "pop3", "pop3s", "smtp", "smtps"};
        ServerSetup[] setups = new ServerSetup[protocols.length];
        for (int i = 0; i < protocols.length; i++) {
            // Port 0 gives each server a free port; the tests read the real ports back from
            // greenMail.
            setups[i] = new ServerSetup(0, "127.0.0.1", protocols[i]);
        }
        greenMail = new GreenMail(setups);
        greenMail.start();
        // The login and the address are both EMAIL and the password is SECRET;
        // specialPasswordReadsBackThroughBothUriPaths replaces the password.
        greenMail.setUser(EMAIL, EMAIL, SECRET);
    }

    @After
    public void stopServers() {
        greenMail.stop();
    }

    /**
     * One localhost URI serves both directions, with '$email' as both username templates; the
     * login tests rely on it resolving to EMAIL, the GreenMail login.
     */
    private static AccountSetupBasics.Provider provider(String scheme, int port) throws Exception {
        AccountSetupBasics.Provider p = new AccountSetupBasics.Provider();
        URI uri = new URI(scheme + "://localhost:" + port);
        p.incomingUriTemplate = uri;
        p.outgoingUriTemplate = uri;
        p.incomingUsernameTemplate = "$email";
        p.outgoingUsernameTemplate = "$email";
        return p;
    }

    /** Checks a server the way the guess does: incoming by store URI, outgoing by opening the transport. */
    private void check(String storeUri, String transportUri) throws Exception {
        // A non-null store URI takes precedence; the transport URI is used only when storeUri is
        // null.
        if (storeUri != null) {
            guess.checkIncomingSettings(context, guess.new StoreConfigBasic(storeUri, null, EMAIL),
                    Globals.getOAuth2TokenProvider());
        } else {
            Transport t = GuessProvider2.getInstance(context, guess.new StoreConfigBasic(null, transportUri, EMAIL),
                    Globals.getOAuth2TokenProvider());
            // close runs in finally, so a connection is closed even when open throws partway.
            try {
                t.open();
            } finally {
                t.close();
            }
        }
    }

    private void login(String scheme, int port, String password, boolean xoauth2) throws Exception {
        AccountSetupBasics.Provider p = provider(scheme, port);
        // 'smtp' and 'smtp+ssl+' both start with 'smtp', so the prefix alone selects the outgoing
        // path.
        if (scheme.startsWith("smtp")) {
            check(null, GuessProvider2.getProviderOutgoingTransportUri(p, EMAIL, password, xoauth2));
        } else {
            check(GuessProvider2.getIncomingStoreUri(p, EMAIL, password, xoauth2), null);
        }
    }

    /**
     * Returns whatever Exception the runnable throws, and fails the test if it throws none. An
     * AssertionError is not an Exception, so one raised inside the runnable is not caught here and
     * still fails the test.
     */
    private static Exception failure(ThrowingRunnable r) {
        try {
            r.run();
        } catch (Exception e) {
            return e;
        }
        fail("the check passed");
        return null;
    }

    /**
     * Like Runnable but allowed to throw checked exceptions, so lambdas can call login and check
     * directly.
     */
    interface ThrowingRunnable {
        void run() throws Exception;
    }

    @Test
    public void rightLoginPassesWrongPasswordIsRefused() throws Exception {
        // Each scheme is paired with its GreenMail port; the '+ssl+' schemes point at the
        // implicit-TLS ports.
        Object[][] servers = {
                {"imap", greenMail.getImap().getPort()}, {"imap+ssl+", greenMail.getImaps().getPort()},
                {"pop3", greenMail.getPop3().getPort()}, {"pop3+ssl+", greenMail.getPop3s().getPort()},
                {"smtp", greenMail.getSmtp().getPort()}, {"smtp+ssl+", greenMail.getSmtps().getPort()}};
        for (Object[] s : servers) {
            String scheme = (String) s[0];
            int port = (Integer) s[1];
            login(scheme, port, SECRET, false);
            // scheme and port are effectively final locals, which is what lets the lambda capture
            // them.
            Exception e = failure(() -> login(scheme, port, "wrong", false));
            assertTrue(scheme + ": " + e, e instanceof AuthenticationFailedException);
        }
    }

    @Test
    public void closedPortOrMissingStarttlsIsAFailureButNotARefusedLogin() throws Exception {
        int closed;
        // The socket binds a free port and is closed at once, leaving a port number with no
        // listener, so connecting to it fails.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closed = s.getLocalPort();
        }
        // The '+tls+' schemes request STARTTLS on GreenMail's plain ports. Per the test's name
        // these servers do not offer it, so each check must fail as a MessagingException but not
        // as an authentication failure.
        Object[][] servers = {
                {"imap", closed}, {"pop3", closed}, {"smtp", closed},
                {"imap+tls+", greenMail.getImap().getPort()}, {"pop3+tls+", greenMail.getPop3().getPort()},
                {"smtp+tls+", greenMail.getSmtp().getPort()}};
        for (Object[] s : servers) {
            Exception e = failure(() -> login((String) s[0], (Integer) s[1], SECRET, false));
            assertTrue(s[0] + ": " + e, e instanceof MessagingException);
            assertFalse(s[0] + ": " + e, e instanceof AuthenticationFailedException);
        }
    }

    /** GreenMail's POP3 PASS command cuts a password at its space: IMAP and SMTP read the URIs here. */
    @Test
    public void specialPasswordReadsBackThroughBothUriPaths() throws Exception {
        // The same user now has PASS as its password for the rest of this test.
        greenMail.setUser(EMAIL, EMAIL, PASS);
        int imaps = greenMail.getImaps().getPort();
        login("imap+ssl+", imaps, PASS, false);
        login("smtp+ssl+", greenMail.getSmtps().getPort(), PASS, false);
        Account account = new Account(EMAIL);
        // changeProviderIncomingSetting writes the store URI into the Account; the check then
        // reads it back from getStoreUri, which is a third route the password takes into a URI.
        GuessProvider2.changeProviderIncomingSetting(provider("imap+ssl+", imaps), account, PASS, false);
        check(account.getStoreUri(), null);
    }

    /** A server with no XOAUTH2 of its own: it answers every line and keeps what the client sent. */
    private static List<String> fakeServer(ServerSocket server, String greeting, UnaryOperator<String> reply) {
        // CopyOnWriteArrayList lets the server thread append lines while the test thread reads
        // them in its assertion.
        List<String> lines = new CopyOnWriteArrayList<>();
        new Thread(() -> {
            // Only one connection is accepted; the thread ends when the client closes or the
            // socket fails.
            try (Socket s = server.accept();
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                    Writer out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8)) {
                out.write(greeting + "\r\n");
                out.flush();
                // Each client line gets exactly one reply, although that reply may span several
                // CRLF-separated lines.
                for (String line; (line = in.readLine()) != null; ) {
                    lines.add(line);
                    out.write(reply.apply(line) + "\r\n");
                    out.flush();
                }
            } catch (Exception e) {
                // A failure is recorded as a line, so it shows up in the assertion message instead
                // of being lost on this thread.
                lines.add("server error " + e);
            }
        }).start();
        return lines;
    }

    @Test
    public void xoauth2LoginSendsTheProvidersToken() throws Exception {
        // Stores the access token 'token-42' for EMAIL with the Gmail account type, which is where
        // the XOAUTH2 logins below must take their token from.
        App.setTokenForAccount(context, EMAIL, "token-42", "refresh", 3600, App.TYPE_GMAIL);
        // The SASL XOAUTH2 initial response, Base64-encoded: 'user=' and the address, a Ctrl-A,
        // 'auth=Bearer ' and the token, then two Ctrl-A bytes.
        String expected = Base64.getEncoder().encodeToString(
                ("user=" + EMAIL + "\001auth=Bearer token-42\001\001").getBytes(StandardCharsets.UTF_8));
        // Advertising SASL-IR along with AUTH=XOAUTH2 lets the client put the token on the
        // AUTHENTICATE line itself.
        String imapCaps = "IMAP4rev1 AUTH=XOAUTH2 SASL-IR";
        for (String scheme : new String[] {"imap", "pop3", "smtp"}) {
            try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
                List<String> lines;
                if (scheme.equals("imap")) {
                    lines = fakeServer(server, "* OK [CAPABILITY " + imapCaps + "] fake", line -> {
                        // Every reply repeats the capabilities and ends with the command's own tag
                        // and OK, which satisfies any command; LOGOUT gets BYE in place of the
                        // capabilities.
                        String tag = line.split(" ")[0];
                        return (line.contains("LOGOUT") ? "* BYE" : "* CAPABILITY " + imapCaps) + "\r\n" + tag + " OK done";
                    });
                } else if (scheme.equals("pop3")) {
                    // CAPA gets a multi-line answer listing SASL XOAUTH2 and ending with '.';
                    // every other command, AUTH included, gets +OK.
                    lines = fakeServer(server, "+OK fake", line -> line.equals("CAPA") ? "+OK\r\nSASL XOAUTH2\r\n." : "+OK");
                } else {
                    lines = fakeServer(server, "220 fake", line -> line.startsWith("EHLO")
                            ? "250-fake\r\n250 AUTH XOAUTH2" : line.startsWith("AUTH") ? "235 ok" : "250 ok");
                }
                // There is no password and XOAUTH2 is on, so the only credential available is the
                // stored token.
                login(scheme, server.getLocalPort(), null, true);
                // The test passes when some line the client sent ends with a space followed by the
                // expected string, that is, a command carrying the token as its last argument.
                assertTrue(scheme + ": " + lines, lines.stream().anyMatch(l -> l.endsWith(" " + expected)));
            }
        }
    }

    @Test
    public void webDavLoginIsOneAuthenticatedRequest() throws Exception {
        // The one Authorization value the server accepts; any other value, or no header at all,
        // gets 401.
        String basic = "Basic " + Base64.getEncoder().encodeToString((EMAIL + ":" + PASS).getBytes(StandardCharsets.UTF_8));
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", exchange -> {
            // A length of -1 sends the status with no response body.
            exchange.sendResponseHeaders(basic.equals(exchange.getRequestHeaders().getFirst("Authorization")) ? 200 : 401, -1);
            exchange.close();
        });
        http.start();
        try {
            for (String password : new String[] {PASS, "wrong"}) {
                String userInfo = UrlEncodingHelper.encodeUtf8(EMAIL) + ":" + UrlEncodingHelper.encodeUtf8(password);
                String uri = new URI("webdav", userInfo, "localhost", http.getAddress().getPort(), null, null, null).toString();
                // The same URI is checked as a store URI and then as a transport URI, so both the
                // incoming and the outgoing route reach the server.
                for (boolean incoming : new boolean[] {true, false}) {
                    if (password.equals(PASS)) {
                        check(incoming ? uri : null, incoming ? null : uri);
                    } else {
                        Exception e = failure(() -> check(incoming ? uri : null, incoming ? null : uri));
                        // The class is compared exactly, so a subclass of
                        // AuthenticationFailedException would not pass.
                        assertEquals(AuthenticationFailedException.class, e.getClass());
                    }
                }
            }
        } finally {
            // stop(0) shuts the server down without waiting for open exchanges to finish.
            http.stop(0);
        }
    }
}
