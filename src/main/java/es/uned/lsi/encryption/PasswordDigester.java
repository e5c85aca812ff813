package es.uned.lsi.encryption;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * <p>
 * Digests messages (passwords) one way with PBKDF2WithHmacSHA256 and a new random salt on every
 * call, so two digests of one message differ.
 * </p>
 * <p>
 * A digest is the Base64 text of the salt followed by the hash: one printable line without
 * whitespace.
 * </p>
 */
public class PasswordDigester {
    private static final String ALGORITHM = "PBKDF2WithHmacSHA256";
    private static final int ITERATIONS = 65536;
    private static final int SALT_LENGTH = 16;
    private static final int HASH_LENGTH = 32;

    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Digests the message with a newly generated salt.
     */
    public static String digest(String message) {
        byte[] salt = new byte[SALT_LENGTH];
        RANDOM.nextBytes(salt);

        byte[] digest = Arrays.copyOf(salt, SALT_LENGTH + HASH_LENGTH);
        System.arraycopy(hash(message, salt), 0, digest, SALT_LENGTH, HASH_LENGTH);
        return Base64.getEncoder().encodeToString(digest);
    }

    /**
     * Tells whether the digest was made from the message. Any text that is not such a digest
     * matches no message.
     */
    public static boolean matches(String message, String digest) {
        byte[] decodedDigest;
        try {
            decodedDigest = Base64.getDecoder().decode(digest);
        } catch(IllegalArgumentException iae) {
            return false;
        }
        if (decodedDigest.length != SALT_LENGTH + HASH_LENGTH) {
            return false;
        }

        byte[] salt = Arrays.copyOf(decodedDigest, SALT_LENGTH);
        byte[] expectedHash = Arrays.copyOfRange(decodedDigest, SALT_LENGTH, decodedDigest.length);
        return MessageDigest.isEqual(expectedHash, hash(message, salt));
    }

    private static byte[] hash(String message, byte[] salt) {
        // The key factory takes the message's characters and hashes their UTF-8 bytes.
        PBEKeySpec keySpec = new PBEKeySpec(message.toCharArray(), salt, ITERATIONS, HASH_LENGTH * 8);
        try {
            return SecretKeyFactory.getInstance(ALGORITHM).generateSecret(keySpec).getEncoded();
        } catch(GeneralSecurityException gse) {
            throw new IllegalStateException("The JDK cannot digest with " + ALGORITHM, gse);
        } finally {
            keySpec.clearPassword();
        }
    }
}
