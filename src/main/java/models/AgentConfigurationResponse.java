/*
 * Gson fills configuration by field name from the JSON. It stays null when the answer has no such
 * key.
 */
package models;

import java.util.Map;

/**
 * The agent configuration answer of the controller, read by Gson.
 */
public class AgentConfigurationResponse {

    private Map<String, String> configuration;

    public Map<String, String> getConfiguration() {
        return configuration;
    }
}
