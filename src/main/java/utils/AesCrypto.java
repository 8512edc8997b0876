/*
 * decrypt hashes the secret into a 32-byte key, decodes the Base64 text and reverses the cipher.
 * Decrypting with the wrong key usually throws a padding error from doFinal. Text that is not
 * Base64 throws IllegalArgumentException before the cipher runs.
 */
package utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts the controller's "encrypt:" configuration values: Base64 text of AES (ECB, PKCS5 padding)
 * under a 256-bit key, the SHA-256 digest of the licence's secret key.
 */
public class AesCrypto {

    public static String decrypt(String base64Text, String secretKey) throws Exception {
        byte[] key = MessageDigest.getInstance("SHA-256").digest(secretKey.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
        return new String(cipher.doFinal(Base64.getDecoder().decode(base64Text)), StandardCharsets.UTF_8);
    }
}
