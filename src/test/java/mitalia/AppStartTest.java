/*
 * Starts the launcher activity under Robolectric and checks that the sign-in form is ready: the
 * application object is an App, the email and password fields are visible, and the sign-in button
 * is enabled. Startup failures in App or in ActivityLoginScreen.onCreate, including its ad and
 * OAuth handling, show up here.
 */
package mitalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;

import com.mitalia.k9.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import mitalia.activity.ActivityLoginScreen;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherShowsTheSignInForm() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof App);
        ActivityLoginScreen screen = Robolectric.buildActivity(ActivityLoginScreen.class).setup().get();
        EditText email = screen.findViewById(R.id.account_email);
        assertEquals(View.VISIBLE, email.getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.account_password).getVisibility());
        assertTrue(screen.findViewById(R.id.sign_in).isEnabled());
    }
}
