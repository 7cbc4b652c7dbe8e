/*
 * Checks that an address is well formed and ends with "@hotmail.com", ignoring case; the case is
 * ignored only for the domain check, after the pattern match.
 */
package mitalia;

import android.util.Patterns;

public class HotmailUtils {
    public static boolean isHotmailAccount(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches()
                && email.toLowerCase().endsWith("@hotmail.com");
    }
}
