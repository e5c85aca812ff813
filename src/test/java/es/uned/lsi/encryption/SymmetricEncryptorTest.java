/*
 * Checks that SymmetricEncryptor gives a different ciphertext on each call and that both decrypt
 * back to non-ASCII text. It also checks that decrypt throws IllegalArgumentException with one
 * shared message for a wrong salted password, for text that is not Base64 and for a ciphertext cut
 * too short.
 */
package es.uned.lsi.encryption;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SymmetricEncryptorTest {
    @Test
    public void encryptionsOfOneMessageDifferAndBothDecryptToIt() {
        // A plain word works as the salted password; it need not come from generateSaltedPassword.
        String saltedPassword = "contraseña";
        String first = SymmetricEncryptor.encrypt("¿Qué tal? 你好", saltedPassword);
        String second = SymmetricEncryptor.encrypt("¿Qué tal? 你好", saltedPassword);

        assertNotEquals(first, second);
        assertEquals("¿Qué tal? 你好", SymmetricEncryptor.decrypt(first, saltedPassword));
        assertEquals("¿Qué tal? 你好", SymmetricEncryptor.decrypt(second, saltedPassword));
    }

    @Test
    public void aWrongSaltedPasswordOrATextThatIsNoCiphertextThrows() {
        String saltedPassword = SymmetricEncryptor.generateSaltedPassword();
        String encrypted = SymmetricEncryptor.encrypt("hello", saltedPassword);

        // The three cases fail in different places. The wrong salted password fails the GCM tag
        // check, the spaces in the second text are not Base64, and 40 Base64 characters decode to
        // 30 bytes, fewer than the 44 needed for salt, IV and tag.
        String[][] undecryptable = {{encrypted, SymmetricEncryptor.generateSaltedPassword()},
                                    {"not a ciphertext", saltedPassword},
                                    {encrypted.substring(0, 40), saltedPassword}};
        for (String[] args : undecryptable) {
            IllegalArgumentException exception = assertThrows(IllegalArgumentException.class,
                    () -> SymmetricEncryptor.decrypt(args[0], args[1]));
            assertTrue(exception.getMessage(),
                       exception.getMessage().contains("cannot be decrypted with the salted password"));
        }
    }
}
