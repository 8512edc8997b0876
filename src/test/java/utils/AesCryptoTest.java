/*
 * Encrypts a URL with AES/ECB/PKCS5Padding under the SHA-256 digest of a secret, then checks that
 * AesCrypto.decrypt with the same secret returns it. The 26-byte URL pads to two 16-byte blocks,
 * giving 44 Base64 characters.
 */
package utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class AesCryptoTest {

    @Test
    void decryptsWhatTheControllerEncryptsWithTheSecretKey() throws Exception {
        byte[] key = MessageDigest.getInstance("SHA-256").digest("licence-secret".getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        String encrypted = Base64.getEncoder().encodeToString(cipher.doFinal("http://localhost:5678/hook".getBytes(StandardCharsets.UTF_8)));

        assertEquals("http://localhost:5678/hook", AesCrypto.decrypt(encrypted, "licence-secret"));
    }
}
