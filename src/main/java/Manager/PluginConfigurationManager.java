/*
 * Keeps the plugin's settings as string values in a PluginSettings store under fixed keys. Plain
 * values pass through unchanged. The three flags (all repositories, all projects, migration ran)
 * are written as the strings "true" or "false" by private string accessors, and public Boolean
 * accessors wrap them and convert in both directions.
 */
package Manager;

import com.atlassian.sal.api.pluginsettings.PluginSettings;

public class PluginConfigurationManager {

    /**
     * Keys in the settings store; renaming one leaves values already saved under the old key
     * unreachable.
     */
    private static final String WEBHOOK_URL_KEY = "webhookUrl";
    private static final String LORLERIX_ORG_TOKEN = "lorlerixOrgToken";
    private static final String ACTIVATION_KEY = "activationKey";
    private static final String PERSONAL_ACCESS_TOKEN_KEY = "personalAccessToken";
    private static final String ALL_REPOSITORIES = "allRepositories";
    private static final String ALL_PROJECTS = "allProjects";
    private static final String MIGRATION_RAN = "migrationRan";

    /**
     * The only two strings the flag setters write and the flag getters recognise.
     */
    private static final String TRUE = "true";
    private static final String FALSE = "false";

    private PluginSettings pluginSettings;

    public PluginConfigurationManager(PluginSettings pluginSettings) {
        this.pluginSettings = pluginSettings;
    }

    public String getWebhookUrl() {
        // Gives null when nothing is stored, and throws ClassCastException if a non-string value
        // sits under the key.
        return (String) pluginSettings.get(WEBHOOK_URL_KEY);
    }

    public void setWebhookUrl(String webhookUrl) {
        pluginSettings.put(WEBHOOK_URL_KEY, webhookUrl);
    }

    public String getLorlerixOrgToken() {
        return (String) pluginSettings.get(LORLERIX_ORG_TOKEN);
    }

    public void setLorlerixOrgToken(String lorlerixOrgToken) {
        pluginSettings.put(LORLERIX_ORG_TOKEN, lorlerixOrgToken);
    }

    public String getActivationKey() {
        return (String) pluginSettings.get(ACTIVATION_KEY);
    }

    public void setActivationKey(String activationKey) {
        pluginSettings.put(ACTIVATION_KEY, activationKey);
    }

    public String getPersonalAccessToken() {
        return (String) pluginSettings.get(PERSONAL_ACCESS_TOKEN_KEY);
    }

    public void setPersonalAccessToken(String personalAccessToken) {
        pluginSettings.put(PERSONAL_ACCESS_TOKEN_KEY, personalAccessToken);
    }

    private String getAllRepositories() {
        return (String) pluginSettings.get(ALL_REPOSITORIES);
    }

    private void setAllRepositories(String allRepositories) {
        pluginSettings.put(ALL_REPOSITORIES, allRepositories);
    }

    /**
     * Maps the stored string to three states: "true" gives true, "false" or no value gives false,
     * and any other string gives null. Callers that unbox the result must therefore expect null
     * for unexpected stored text.
     */
    public Boolean isAllRepositories() {
        Boolean result = null;
        String allRepositories = getAllRepositories();
        if (TRUE.equals(allRepositories)) {
            result = true;
        } else if (FALSE.equals(allRepositories) || allRepositories == null) {
            result = false;
        }

        return result;
    }

    /**
     * Only Boolean.TRUE stores "true"; both false and null store "false", so a flag set to null
     * reads back as false rather than null.
     */
    public void setAllRepositories(Boolean allRepositories) {
        String allRepoResult = FALSE;
        if (allRepositories != null && allRepositories) {
            allRepoResult = TRUE;
        }

        setAllRepositories(allRepoResult);
    }

    private String getAllProjects() {
        return (String) pluginSettings.get(ALL_PROJECTS);
    }

    private void setAllProjects(String allProjects) {
        pluginSettings.put(ALL_PROJECTS, allProjects);
    }

    /**
     * Same three-way mapping as isAllRepositories, applied to the all-projects key.
     */
    public Boolean isAllProjects() {
        Boolean result = null;
        String allProjects = getAllProjects();
        if (TRUE.equals(allProjects)) {
            result = true;
        } else if (FALSE.equals(allProjects) || allProjects == null) {
            result = false;
        }

        return result;
    }

    public void setAllProjects(Boolean isAllProjects) {
        String allProjectsResult = FALSE;
        if (isAllProjects != null && isAllProjects) {
            allProjectsResult = TRUE;
        }

        setAllProjects(allProjectsResult);
    }

    private String getMigrationRan() {
        return (String) pluginSettings.get(MIGRATION_RAN);
    }

    private void setMigrationRan(String migrationRan) {
        pluginSettings.put(MIGRATION_RAN, migrationRan);
    }

    /**
     * A missing key reads as false, so a fresh installation reports that migration has not run.
     */
    public Boolean hasMigrationRan() {
        Boolean result = null;
        String migrationRan = getMigrationRan();
        if (TRUE.equals(migrationRan)) {
            result = true;
        } else if (FALSE.equals(migrationRan) || migrationRan == null) {
            result = false;
        }

        return result;
    }

    /**
     * ProjectServiceManager calls this with true after a full migration; the stored "true" is what
     * stops later migrations from starting.
     */
    public void setMigrationRan(Boolean hasMigrationRan) {
        String migrationRanResult = FALSE;
        if (hasMigrationRan != null && hasMigrationRan) {
            migrationRanResult = TRUE;
        }

        setMigrationRan(migrationRanResult);
    }
}
