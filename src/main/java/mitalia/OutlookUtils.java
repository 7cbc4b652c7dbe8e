/*
 * Matches only well-formed addresses whose domain is exactly outlook.com, ignoring case.
 */
package mitalia;

import android.util.Patterns;

public class OutlookUtils {
    public static boolean isOutlookAccount(final String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches() && email.toLowerCase().endsWith("@outlook.com");
    }
}
