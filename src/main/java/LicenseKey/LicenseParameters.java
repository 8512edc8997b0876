/*
 * Holds the claims read from a license key together with the outcome of parsing it. Claim setters
 * return the same instance so calls can be chained, while setStatus returns nothing; any claim
 * absent from the key stays null.
 */
package LicenseKey;

import java.util.Date;

public class LicenseParameters {

    private String issuerEmail;
    private String wsEnvIdentifier;
    private String orgToken;
    private String userKey;
    private String confVer;
    private String secretKey;
    /**
     * Both dates are built by the parser from integer claim values; they stay null when the key
     * lacked the claim or had expired.
     */
    private Date expireAt;
    private Date issuedAt;

    /**
     * Starts as OTHER and is replaced by parserLicenseKey with SUCCESS or INSTALLATION_TIMEOUT, so
     * OTHER means no parse result was recorded.
     */
    private LicenseResultType status = LicenseResultType.OTHER;

    public LicenseResultType getStatus() {
        return status;
    }

    public void setStatus(LicenseResultType status) {
        this.status = status;
    }

    public String getIssuerEmail() {
        return issuerEmail;
    }

    public LicenseParameters setIssuerEmail(String issuerEmail) {
        this.issuerEmail = issuerEmail;
        return this;
    }

    public String getWsEnvIdentifier() {
        return wsEnvIdentifier;
    }

    public LicenseParameters setWsEnvIdentifier(String wsEnvIdentifier) {
        this.wsEnvIdentifier = wsEnvIdentifier;
        return this;
    }

    public String getOrgToken() {
        return orgToken;
    }

    public LicenseParameters setOrgToken(String orgToken) {
        this.orgToken = orgToken;
        return this;
    }

    public Date getIssuedAt() {
        return issuedAt;
    }

    public LicenseParameters setIssuedAt(Date issuedAt) {
        this.issuedAt = issuedAt;
        return this;
    }

    public Date getExpireAt() {
        return expireAt;
    }

    public LicenseParameters setExpireAt(Date expireAt) {
        this.expireAt = expireAt;
        return this;
    }

    public String getUserKey() {
        return userKey;
    }

    public LicenseParameters setUserKey(String userKey) {
        this.userKey = userKey;
        return this;
    }

    public String getConfVer() {
        return confVer;
    }

    public LicenseParameters setConfVer(String confVer) {
        this.confVer = confVer;
        return this;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public LicenseParameters setSecretKey(String secretKey) {
        this.secretKey = secretKey;
        return this;
    }
}
