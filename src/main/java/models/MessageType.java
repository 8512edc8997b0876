/*
 * Outcomes of configuring the integration, each with the text that getMessage returns. They range
 * from a plain save or failure to a save with scanning started, or a migration or configuration
 * still running.
 */
package models;

public enum MessageType {
    SAVED("Configuration saved."),
    FAILED("Configuration failed."),
    SCANNING("Configuration saved. Scanning of the added repositories has started."),
    MIGRATION_IN_PROGRESS("Migration to project based integration is in progress."),
    CONFIGURATION_IN_PROGRESS("Configuration is in progress.");

    private final String message;

    MessageType(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
