package mitalia;

public class AccountUtils {

    /**
     * Splits an address at its last at sign into {user, domain}.
     */
    public static String[] splitEmail(String email) {
        int at = email.lastIndexOf('@');
        return new String[]{email.substring(0, at), email.substring(at + 1)};
    }
}
