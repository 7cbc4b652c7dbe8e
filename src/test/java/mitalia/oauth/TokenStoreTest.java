/*
 * Exercises App's OAuth token store against SignInServer, which plays the providers' authorize and
 * token endpoints on this machine. refreshTokenFor runs a full authorization-code sign-in so that
 * the server will honour the refresh token it returns. Each test seeds the store with a chosen
 * lifetime through App.setTokenForAccount, asks for a token, and checks the stored keys and the
 * server's request count.
 */
package mitalia.oauth;

import static mitalia.oauth.SignInFlowsTest.browse;
import static mitalia.oauth.SignInFlowsTest.tokens;
import static mitalia.oauth.SignInFlowsTest.volleyThreads;
import static mitalia.oauth.SignInFlowsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.Uri;

import com.mitalia.k9.Globals;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import mitalia.App;
import mitalia.MicrosoftUtils;
import mitalia.YahooUtils;
import standin.SignInServer;

/**
 * The token store: stored tokens while unexpired, refreshes by account type off the main thread,
 * and the token the mail layer asks Globals' token provider for.
 */
@RunWith(RobolectricTestRunner.class)
public class TokenStoreTest {
    SignInServer server;
    Application app;

    @Before
    public void setUp() throws Exception {
        // A new server per test gives each test its own issued codes and tokens and a request
        // count starting at zero. tearDown must stop it so the next test can bind port 443 again.
        server = SignInServer.start();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** A refresh token the provider issued to the address, got by a sign-in at its endpoints. */
    static String refreshTokenFor(String authorize, String token, String address) throws Exception {
        String code = Uri.parse(browse(authorize + "response_type=code&redirect_uri=x://cb&login_hint=" + address))
                .getQueryParameter("code");
        HttpURLConnection c = (HttpURLConnection) new URL(token.trim()).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            // The redirect_uri must match the one sent to authorize, or the server rejects the
            // code. The server also removes a code on first use, so one code buys only one token.
            out.write(("grant_type=authorization_code&redirect_uri=x://cb&code=" + code).getBytes(StandardCharsets.UTF_8));
        }
        return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getString("refresh_token");
    }

    static String offMainThread(Callable<String> call) throws Exception {
        // task.get() rethrows anything the call threw, wrapped in an ExecutionException, so a
        // failure on the worker thread still fails the test.
        FutureTask<String> task = new FutureTask<>(call);
        new Thread(task).start();
        waitFor(task::isDone);
        return task.get();
    }

    @Test
    public void expiredTokensAreRefreshedByAccountType() throws Exception {
        String[][] providers = {
                {"https://accounts.google.com/o/oauth2/v2/auth?", "https://www.googleapis.com/oauth2/v4/token", "a@gmail.com"},
                {MicrosoftUtils.serverAddress[0], MicrosoftUtils.serverAddress[1], "b@outlook.com"},
                {YahooUtils.serverAddress[0], YahooUtils.serverAddress[1], "c@yahoo.com"}};
        Set<Thread> threadsBefore = volleyThreads();
        for (int type = 1; type <= 3; type++) {
            String[] p = providers[type - 1];
            String address = p[2], refresh = refreshTokenFor(p[0], p[1], address);
            // A lifetime of -60 stores the token as already expired, so the store reports the
            // account as not authorized and the next request must use the refresh token.
            App.setTokenForAccount(app, address, "expired", refresh, -60, type);
            assertFalse(App.isOauthAuthorized(app, address));

            String token = offMainThread(() -> Globals.getOAuth2TokenProvider().getToken(address, 30000));
            assertNotNull(address, token);
            assertNotEquals("expired", token);
            assertEquals(token, tokens().getString(address + App.KEY_TOKEN, null));
            assertEquals(refresh, tokens().getString(address + App.KEY_REFRESH_TOKEN, null));
            assertEquals(type, App.getAccountType(tokens(), address));
            assertTrue(App.isOauthAuthorized(app, address));

            // The second request is answered from the stored, now unexpired token, so the server's
            // count must not move.
            int asked = server.requests();
            assertEquals(token, Globals.getOAuth2TokenProvider().getToken(address, 30000));
            assertEquals(asked, server.requests());
        }
        // Each refresh's request queue stops once its request has finished.
        waitFor(() -> threadsBefore.containsAll(volleyThreads()));
    }

    @Test
    public void unexpiredTokenIsGivenWithoutARequest() throws Exception {
        App.setTokenForAccount(app, "a@gmail.com", "fresh", "rt.never-asked", 3600, App.TYPE_GMAIL);
        assertTrue(App.isOauthAuthorized(app, "a@gmail.com"));
        assertEquals("fresh", App.getTokenForAccount(app, "a@gmail.com", null));
        assertEquals("fresh", Globals.getOAuth2TokenProvider().getToken("a@gmail.com", 30000));
        assertEquals(0, server.requests());
    }

    @Test
    public void failedOrUnknownRefreshGivesNullAndKeepsTheOldValues() throws Exception {
        // rt.unknown was never issued by the server, so the refresh gets 400 invalid_grant. The
        // expiry is read first to show that a failure writes nothing.
        App.setTokenForAccount(app, "b@outlook.com", "old", "rt.unknown", -60, App.TYPE_MICROSOFT);
        long expiry = tokens().getLong("b@outlook.com" + App.KEY_TIME_EXPIRE_TOKEN, 0);
        assertNull(offMainThread(() -> App.getTokenForAccount(app, "b@outlook.com", null)));
        assertEquals("old", tokens().getString("b@outlook.com" + App.KEY_TOKEN, null));
        assertEquals("rt.unknown", tokens().getString("b@outlook.com" + App.KEY_REFRESH_TOKEN, null));
        assertEquals(expiry, tokens().getLong("b@outlook.com" + App.KEY_TIME_EXPIRE_TOKEN, 0));
        assertEquals(1, server.requests());

        // With no refresh token stored, the expired Yandex token gives null and no request reaches
        // the server.
        App.setTokenForAccount(app, "d@yandex.com", "old", null, -60, App.TYPE_YANDEX);
        assertNull(offMainThread(() -> Globals.getOAuth2TokenProvider().getToken("d@yandex.com", 30000)));
        assertEquals(1, server.requests());

        // removeAccount drops every key that begins with the address, and the account type then
        // reads as TYPE_NONE.
        App.removeAccount(app, "b@outlook.com");
        assertFalse(tokens().getAll().keySet().stream().anyMatch(k -> k.startsWith("b@outlook.com")));
        assertEquals(App.TYPE_NONE, App.getAccountType(tokens(), "b@outlook.com"));
    }
}
