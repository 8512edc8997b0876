/*
 * Possible outcomes of parsing a license key, kept as LicenseParameters' status.
 */
package LicenseKey;

public enum LicenseResultType {
    OTHER,
    SUCCESS,
    INSTALLATION_TIMEOUT
}
