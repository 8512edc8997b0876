/*
 * Turns a license key string into a LicenseParameters result. parserLicenseKey first undoes an
 * outer encoding layer: each character is shifted back, the text is reversed and then
 * Base64-decoded. The resulting text is verified as a signed JWT against a fixed secret key, and
 * each known claim found in its body is copied into the result. The status ends as SUCCESS or
 * INSTALLATION_TIMEOUT, never OTHER, because every other failure escapes as an exception.
 */
package LicenseKey;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.ExpiredJwtException;
import io.jsonwebtoken.Jws;
import io.jsonwebtoken.Jwts;

import java.util.Base64;
import java.util.Date;
import java.util.UUID;

public class LicenseKeyUtils {

    /**
     * Claim names looked up in the token body: iss, iat and exp are the standard registered JWT
     * claim names, and the rest are custom.
     */
    private static final String WS_ENVIRONMENT_IDENTIFIER = "wsEnvIdentifier";
    private static final String WS_ORGANIZATION_TOKEN = "orgToken";
    private static final String LICENSE_CREATOR = "iss";
    private static final String LICENSE_CREATION_TIME = "iat";
    private static final String LICENSE_EXPIRATION_TIME = "exp";
    private static final String USER_KET = "userKey";
    private static final String SECRET_KEY = "secretKey";
    private static final String CONFIGURATION_VERSION = "confVer";
    /**
     * The UTF-8 bytes of this string are the key the token's signature must verify against.
     */
    private static final String WHITE_SOURCE_SECRET_KEY = "<LICENSE_SIGNING_SECRET>";


    /**
     * Only an expired token becomes a status; a bad signature, malformed token or invalid Base64
     * makes the call throw, so callers must handle exceptions as well as check the status. Each
     * claim is optional, and an absent claim leaves its field null.
     */
    public static LicenseParameters parserLicenseKey(String licenseKey) throws Exception {
        LicenseParameters params = new LicenseParameters();
        try {
            // The outer encoding must be removed before the JWT parser sees the text;
            // parseClaimsJws rejects a token whose signature does not match and throws
            // ExpiredJwtException when exp has passed.
            licenseKey = caesarCipherDecrypte(licenseKey);
            Jws<Claims> claims = Jwts.parser()
                    .setSigningKey(WHITE_SOURCE_SECRET_KEY.getBytes("UTF-8"))
                    .parseClaimsJws(licenseKey);

            if (claims.getBody().containsKey(LICENSE_CREATOR)) {
                params.setIssuerEmail((String) claims.getBody().get(LICENSE_CREATOR));
            }

            if (claims.getBody().containsKey(WS_ENVIRONMENT_IDENTIFIER)) {
                params.setWsEnvIdentifier((String) claims.getBody().get(WS_ENVIRONMENT_IDENTIFIER));
            }

            if (claims.getBody().containsKey(WS_ORGANIZATION_TOKEN)) {
                params.setOrgToken((String) claims.getBody().get(WS_ORGANIZATION_TOKEN));
            }

            if (claims.getBody().containsKey(USER_KET)) {
                params.setUserKey((String) claims.getBody().get(USER_KET));
            }

            // The creation and expiry claims are cast to Integer, so a claim holding any other
            // type throws ClassCastException out of the method.
            if (claims.getBody().containsKey(LICENSE_CREATION_TIME)) {
                params.setIssuedAt(new Date(((Integer) claims.getBody().get(LICENSE_CREATION_TIME)).intValue()));
            }

            if (claims.getBody().containsKey(LICENSE_EXPIRATION_TIME)) {
                params.setExpireAt(new Date(((Integer) claims.getBody().get(LICENSE_EXPIRATION_TIME)).intValue()));
            }

            if (claims.getBody().containsKey(SECRET_KEY)) {
                params.setSecretKey((String) claims.getBody().get(SECRET_KEY));
            }

            if (claims.getBody().containsKey(CONFIGURATION_VERSION)) {
                params.setConfVer((String) claims.getBody().get(CONFIGURATION_VERSION));
            }

            // Reached only if every present claim had the expected type; a failing cast above
            // skips this line and propagates.
            params.setStatus(LicenseResultType.SUCCESS);

        } catch (ExpiredJwtException ex) {
            // The expiry exception is thrown before any claim is copied, so on this path every
            // field except status stays null.
            params.setStatus(LicenseResultType.INSTALLATION_TIMEOUT);
        }

        return params;
    }

    private static String createRandomUUID() {
        return UUID.randomUUID().toString() + new Date().toString();
    }

    // Base64-encodes, reverses and shifts every character forward by OFFSET
    private static String caesarCipherEncrypt(String plain) {
        String b64encoded = Base64.getEncoder().encodeToString(plain.getBytes());
        String reverse = new StringBuffer(b64encoded).reverse().toString();

        StringBuilder tmp = new StringBuilder();
        final int OFFSET = 4;
        for (int i = 0; i < reverse.length(); i++) {
            tmp.append((char) (reverse.charAt(i) + OFFSET));
        }
        return tmp.toString();
    }

    // Inverse of caesarCipherEncrypt: shifts back, reverses and Base64-decodes
    private static String caesarCipherDecrypte(String secret) {
        StringBuilder tmp = new StringBuilder();
        final int OFFSET = 4;
        for (int i = 0; i < secret.length(); i++) {
            tmp.append((char) (secret.charAt(i) - OFFSET));
        }
        String reversed = new StringBuffer(tmp.toString()).reverse().toString();
        // Decoding throws IllegalArgumentException on text that is not valid Base64, and
        // parserLicenseKey does not catch it; the decoded bytes become a String using the platform
        // default charset.
        return new String(Base64.getDecoder().decode(reversed));
    }
}
