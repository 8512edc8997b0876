/*
 * Outcomes of checking an activation key, each with the text that getMessage returns. The two
 * connection failures separate fetching the configuration from reaching the webhook URL.
 */
package models;

public enum ActivationType {
    VALID("The activation key is valid."),
    INVALID("The activation key is invalid."),
    CONNECTION_FAILED_APP("Could not get the configuration for the activation key."),
    CONNECTION_FAILED_INTERCEPTOR("Could not connect to the webhook URL of the activation key.");

    private final String message;

    ActivationType(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
