/*
 * Makes a non-empty signature start with a CRLF, so "Bob" becomes "\r\nBob"; null or empty input
 * is returned unchanged.
 */
package mitalia;

import android.text.TextUtils;

public class Signature {
    public static  String formatSignature(final String signature) {
        if (!TextUtils.isEmpty(signature)) {
            String str = signature;
            if (!str.startsWith("\r\n")) {
                str = "\r\n" + signature;
            }

            return str;
        }
        return signature;
    }
}
