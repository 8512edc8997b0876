/*
 * Severity of a vulnerability alert. The tests expect ordered alerts to follow this declared
 * order.
 */
package models;

public enum SeverityType {
    CONFIG,
    IAC,
    CRITICAL,
    HIGH,
    MEDIUM,
    LOW,
    LICENSE
}
