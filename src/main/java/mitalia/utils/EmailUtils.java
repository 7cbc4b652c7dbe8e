/*
 * Reports whether a non-null string fully matches Android's standard e-mail address pattern.
 */
package mitalia.utils;

import android.util.Patterns;

public class EmailUtils {
    public static boolean isValid(String email){
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
