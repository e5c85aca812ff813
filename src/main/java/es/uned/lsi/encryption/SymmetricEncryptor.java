package es.uned.lsi.encryption;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * <p>
 * Encrypts and decrypts messages with AES/GCM, under a key derived from a salted password with
 * PBKDF2WithHmacSHA256.
 * </p>
 * <p>
 * Every encryption takes a new random key salt and IV, so two encryptions of one message differ.
 * An encrypted message is the Base64 text of the key salt, the IV and the ciphertext with its
 * authentication tag: one printable line without whitespace.
 * </p>
 */
public class SymmetricEncryptor {
    private static final String KEY_ALGORITHM = "PBKDF2WithHmacSHA256";
    private static final String CIPHER_ALGORITHM = "AES/GCM/NoPadding";
    private static final int ITERATIONS = 65536;
    private static final int KEY_LENGTH = 32;
    private static final int SALTED_PASSWORD_LENGTH = 32;
    private static final int SALT_LENGTH = 16;
    private static final int IV_LENGTH = 12;
    private static final int TAG_LENGTH = 16;

    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Generates a new random salted password, as Base64 text.
     */
    public static String generateSaltedPassword() {
        return Base64.getEncoder().encodeToString(randomBytes(SALTED_PASSWORD_LENGTH));
    }

    /**
     * Encrypts the message with the salted password, which may be any non-empty text.
     */
    public static String encrypt(String message, String saltedPassword) {
        byte[] salt = randomBytes(SALT_LENGTH);
        byte[] iv = randomBytes(IV_LENGTH);
        try {
            Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
            cipher.init(Cipher.ENCRYPT_MODE, deriveKey(saltedPassword, salt),
                        new GCMParameterSpec(TAG_LENGTH * 8, iv));
            byte[] ciphertext = cipher.doFinal(message.getBytes(StandardCharsets.UTF_8));

            return Base64.getEncoder().encodeToString(ByteBuffer.allocate(SALT_LENGTH + IV_LENGTH + ciphertext.length)
                                                      .put(salt).put(iv).put(ciphertext).array());
        } catch(GeneralSecurityException gse) {
            throw new IllegalStateException("The JDK cannot encrypt with " + CIPHER_ALGORITHM, gse);
        }
    }

    /**
     * Gives back the message encrypted with the salted password. Throws IllegalArgumentException
     * when the text was not encrypted with that salted password, or is no encrypted message.
     */
    public static String decrypt(String encryptedMessage, String saltedPassword) {
        try {
            ByteBuffer encrypted = ByteBuffer.wrap(Base64.getDecoder().decode(encryptedMessage));
            if (encrypted.remaining() < SALT_LENGTH + IV_LENGTH + TAG_LENGTH) {
                throw new IllegalArgumentException("Too short");
            }
            byte[] salt = new byte[SALT_LENGTH];
            byte[] iv = new byte[IV_LENGTH];
            byte[] ciphertext = new byte[encrypted.get(salt).get(iv).remaining()];
            encrypted.get(ciphertext);

            Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
            cipher.init(Cipher.DECRYPT_MODE, deriveKey(saltedPassword, salt),
                        new GCMParameterSpec(TAG_LENGTH * 8, iv));
            return new String(cipher.doFinal(ciphertext), StandardCharsets.UTF_8);
        } catch(GeneralSecurityException | IllegalArgumentException e) {
            throw new IllegalArgumentException("The message '" + encryptedMessage
                                               + "' cannot be decrypted with the salted password '"
                                               + saltedPassword + "'", e);
        }
    }

    private static SecretKey deriveKey(String saltedPassword, byte[] salt) throws GeneralSecurityException {
        PBEKeySpec keySpec = new PBEKeySpec(saltedPassword.toCharArray(), salt, ITERATIONS, KEY_LENGTH * 8);
        try {
            byte[] key = SecretKeyFactory.getInstance(KEY_ALGORITHM).generateSecret(keySpec).getEncoded();
            return new SecretKeySpec(key, "AES");
        } finally {
            keySpec.clearPassword();
        }
    }

    private static byte[] randomBytes(int length) {
        byte[] bytes = new byte[length];
        RANDOM.nextBytes(bytes);
        return bytes;
    }
}
