/*
 * Brings up the local sign-in server, builds the launcher activity through its lifecycle and walks
 * its window's view tree, printing each visible text view as a field, button or text line; the
 * server stays up while the screen is created and is stopped after printing.
 */
package mitalia;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import mitalia.activity.ActivityLoginScreen;
import standin.SignInServer;

/**
 * The README's start command: starts the app (App, then the launcher screen) and prints what the
 * screen shows. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        SignInServer signIn = SignInServer.start();
        System.out.println("Stand-in sign-in and autoconfig server: up on 127.0.0.1:443");
        System.out.println("Application: " + RuntimeEnvironment.getApplication().getClass().getName());
        Activity screen = Robolectric.buildActivity(ActivityLoginScreen.class).setup().get();
        System.out.println("Screen: " + screen.getClass().getName());
        print(screen.getWindow().getDecorView(), "");
        signIn.stop();
    }

    /**
     * Depth-first walk; a view that is INVISIBLE or GONE is skipped together with all its
     * children. The indent is passed on unchanged, so the output stays flat.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Text views with neither text nor a hint print nothing.
        if (view instanceof TextView && (((TextView) view).length() > 0 || ((TextView) view).getHint() != null)) {
            TextView text = (TextView) view;
            // EditText is checked first, because it is also a TextView and may be clickable.
            String kind = view instanceof EditText ? "field" : view.isClickable() ? "button" : "text";
            // Empty text shows the hint in brackets instead.
            System.out.println(indent + kind + ": " + (text.length() > 0 ? text.getText() : "[" + text.getHint() + "]"));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
