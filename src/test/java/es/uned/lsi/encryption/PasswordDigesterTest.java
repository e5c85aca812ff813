/*
 * Checks that two digests of one message differ yet both match it, that a nearly equal message or
 * an empty one does not match, and that text which is no digest matches nothing.
 */
package es.uned.lsi.encryption;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Base64;

import org.junit.Test;

public class PasswordDigesterTest {
    @Test
    public void digestsOfOneMessageDifferAndMatchOnlyThatMessage() {
        String first = PasswordDigester.digest("contraseña");
        String second = PasswordDigester.digest("contraseña");

        assertNotEquals(first, second);
        assertTrue(PasswordDigester.matches("contraseña", first));
        assertTrue(PasswordDigester.matches("contraseña", second));
        // This differs from the digested text in one accented letter only, and that is enough to
        // fail the match.
        assertFalse(PasswordDigester.matches("contrasena", first));
        assertFalse(PasswordDigester.matches("", first));
    }

    @Test
    public void textThatIsNoDigestMatchesNoMessage() {
        String digest = PasswordDigester.digest("hello");

        assertFalse(PasswordDigester.matches("hello", "not a digest"));
        // Valid Base64 of a digest cut short by one byte.
        byte[] decoded = Base64.getDecoder().decode(digest);
        // The 47 decoded bytes are valid Base64 but fail the length check, which needs 16 salt
        // bytes plus 32 hash bytes.
        assertFalse(PasswordDigester.matches("hello", Base64.getEncoder().encodeToString(
                Arrays.copyOf(decoded, decoded.length - 1))));
    }
}
