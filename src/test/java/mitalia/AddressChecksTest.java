/*
 * Fixes the answers of the address-classifier helpers in one table. run turns an address into one
 * character per predicate: first the ADDRESS group applied to the whole address, then a space,
 * then the DOMAIN group applied to the text after the first '@'. Each character is '1' or '0' for
 * the predicate's result, or '!' when the predicate throws NullPointerException. Every row pairs
 * an address with its expected string, and the address doubles as the assertion message.
 */
package mitalia;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.function.Predicate;

import mitalia.oauth.OauthUtils;
import mitalia.utils.EmailUtils;

@RunWith(RobolectricTestRunner.class)
public class AddressChecksTest {

    /** Checks on the whole address, then checks on the part after '@'; column order of the table. */
    private static final List<Predicate<String>> ADDRESS = List.of(
            GmailUtils::isSupported, GmailUtils::isValidAccount,
            MicrosoftUtils::isSupported, MicrosoftUtils::isValidAccount,
            HotmailUtils::isHotmailAccount, OutlookUtils::isOutlookAccount,
            YahooUtils::isSupported, YahooUtils::isValidAccount,
            YandexUtils::isSupported, YandexUtils::isValidAccount,
            AolUtils::isYahooAccount, MailRuUtils::ismailruAccount,
            EmailUtils::isValid, OauthUtils::isOauthAccount);
    private static final List<Predicate<String>> DOMAIN = List.of(
            GmailUtils::isDomain, MicrosoftUtils::isDomain, YahooUtils::isDomain,
            YandexUtils::isDomain, AolUtils::isDomain);

    private static String run(String address) {
        StringBuilder b = new StringBuilder();
        // indexOf gives -1 when there is no '@', so the domain becomes the whole string;
        // 'no-at-gmail.com' is therefore tested as its own domain.
        String domain = address == null ? null : address.substring(address.indexOf('@') + 1);
        for (List<Predicate<String>> group : List.of(ADDRESS, DOMAIN)) {
            for (Predicate<String> p : group) {
                try {
                    // The same loop serves both groups: when the group is the ADDRESS list itself
                    // the predicate gets the whole address, otherwise it gets the domain.
                    b.append(p.test(group == ADDRESS ? address : domain) ? '1' : '0');
                } catch (NullPointerException e) {
                    b.append('!');
                }
            }
            b.append(' ');
        }
        // trim drops the space appended after the DOMAIN group.
        return b.toString().trim();
    }

    @Test
    public void addressChecks() {
        // '!' = throws on null. YahooUtils.isSupported is false for every address; OauthUtils leaves
        // Yandex out; MailRuUtils knows mailru.com/.es only; AolUtils.isYahooAccount yahoo.com/.es only.
        String[][] rows = {
                {null, "0000!!0000!!0! 00000"},
                {"bob@gmail.com", "11000000000011 10000"},
                {"Bob@GoogleMail.co.uk", "11000000000011 10000"},
                {"x@google.com", "11000000000011 10000"},
                {"a@android.com", "11000000000011 10000"},
                {"no-at-gmail.com", "00000000000000 00000"},
                {"bob@gmail.", "10000000000000 10000"},
                {"joe@hotmail.com", "00111000000011 01000"},
                {"joe@Outlook.com", "00110100000011 01000"},
                {"joe@live.fr", "00110000000011 01000"},
                {"joe@outlook.es", "00110000000011 01000"},
                {"ann@yahoo.com", "00000000001010 00100"},
                {"ann@yahoo.es", "00000000001010 00100"},
                {"ann@ymail.com", "00000000000010 00100"},
                {"ann@rocketmail.com", "00000000000010 00100"},
                {"ivan@Yandex.com", "00000000110010 00010"},
                {"al@aol.com", "00000000000010 00001"},
                {"olga@mailru.com", "00000000000110 00000"},
                {"olga@mailru.es", "00000000000110 00000"},
                {"olga@mail.ru", "00000000000010 00000"},
                {"me@example.org", "00000000000010 00000"},
                {"me@localhost", "00000000000000 00000"},
        };
        // Take 'bob@gmail.' as an example: only GmailUtils::isSupported is 1 among the address
        // checks, and only GmailUtils::isDomain is 1 on the domain 'gmail.'.
        for (String[] r : rows) assertEquals(r[0], r[1], run(r[0]));
    }
}
