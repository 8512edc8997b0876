/*
 * Drives the admin configuration page. GET renders the projects, the activation state and the
 * progress messages. POST either validates an activation key or saves which projects are
 * integrated, then renders the page again through doGet. The POST paths pass results to doGet
 * through the response status and request attributes they set, so doGet's choice of message
 * depends on running after them. Saving projects runs synchronously inside the POST, adding
 * projects first and removing only if every add succeeded, and it records its outcome in static
 * progress fields shared by all requests. Activation parses the key, fetches a remote agent
 * configuration, decrypts it and health-checks the webhook URL; only then are the new settings
 * stored.
 */
package com.lorlerix.bitbucket.plugin;

import LicenseKey.LicenseKeyUtils;
import LicenseKey.LicenseParameters;
import LicenseKey.LicenseResultType;

import Manager.PluginConfigurationManager;
import Manager.PluginConfigurationManagerSingleton;
import Manager.ProjectServiceManager;
import Manager.RepositoryHookServiceManager;
import Manager.RepositoryServiceManager;

import activeObject.IntegratedProject;
import activeObject.RepoVulInfoService;

import com.atlassian.bitbucket.auth.AuthenticationContext;
import com.atlassian.bitbucket.permission.Permission;
import com.atlassian.bitbucket.permission.PermissionValidationService;
import com.atlassian.soy.renderer.SoyTemplateRenderer;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import httpUtils.HttpClient;
import httpUtils.HttpResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import models.ActivationType;
import models.AgentConfigurationResponse;
import models.ExtendedProject;
import models.ExtendedRepository;
import models.MessageType;
import models.WebhookSender;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import utils.AesCrypto;
import utils.JsonUtils;
import utils.StringUtils;

public class ConfigureServlet extends AbstractServlet {
    private static final Logger logger = LoggerFactory.getLogger(ConfigureServlet.class);
    private static final String CONFIGURATION_MESSAGE = "configurationMessage";
    private static final String PROJECTS = "projects";
    private static final String ACTIVATION_KEY = "activationKey";
    private static final String HEALTHCHECK_PREFIX_URL = "/healthcheck";
    private static final String OK_RESPONSE_CODE = "200";
    private static final String ACTIVATION_MESSAGE = "activationMessage";
    private static final String ALL_PROJECTS_INDICATOR = "allProjectsIndicator";
    private static final String DISABLE_SAVE_BUTTON = "disableSaveButton";
    /**
     * Shared across all requests. It is set to IN_PROGRESS under the class lock, to DONE or FAILED
     * when a save ends, and back to NONE by the first doGet that shows the outcome.
     */
    private static volatile ConfigurationProgress configurationProgress = ConfigurationProgress.NONE;
    /**
     * Detail text added to the progress message. addProjects builds it, removeProjects extends it,
     * and doGet clears it once shown.
     */
    private static String configurationProgressMessage = "";
    private final PluginConfigurationManager pluginConfigurationManager;
    private final RepoVulInfoService repoVulInfoService;
    private final AuthenticationContext authenticationContext;
    private final PermissionValidationService permissionValidationService;

    @Inject
    public ConfigureServlet(SoyTemplateRenderer soyTemplateRenderer, RepoVulInfoService repoVulInfoService, AuthenticationContext authenticationContext,
                            PermissionValidationService permissionValidationService) {
        super(soyTemplateRenderer);
        this.repoVulInfoService = repoVulInfoService;
        // Not injected: it comes from a process-wide singleton, so every instance reads and writes
        // the same stored configuration.
        pluginConfigurationManager = PluginConfigurationManagerSingleton.getInstance();
        this.authenticationContext = authenticationContext;
        this.permissionValidationService = permissionValidationService;
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        if (authenticationContext.isAuthenticated()) {
            List<ExtendedProject> projects = ProjectServiceManager.getAllProjects();
            String activationKey = pluginConfigurationManager.getActivationKey();
            if (activationKey == null) {
                activationKey = "";
            }

            String activationKeyMessage = "";
            String configurationMessage = "";

            //check if there is a need to show an activation message or a configuration message
            if (response.getStatus() == HttpServletResponse.SC_ACCEPTED ||
                    ((response.getStatus() == HttpServletResponse.SC_OK || response.getStatus() == HttpServletResponse.SC_INTERNAL_SERVER_ERROR) && StringUtils.isNotBlank(activationKey))) {
                activationKeyMessage = ActivationType.VALID.getMessage();
                if (request.getAttribute(CONFIGURATION_MESSAGE) != null) {
                    configurationMessage = (String) request.getAttribute(CONFIGURATION_MESSAGE);
                }
            }

            boolean disableSaveButton = false;
            // Priority order: a running migration overrides any configuration progress, and only
            // one message source is shown.
            if (ProjectServiceManager.isMigrationRunning()) { //migration
                configurationMessage = MessageType.MIGRATION_IN_PROGRESS.getMessage();
                String migrationStatus = ProjectServiceManager.getMigrationStatusMessage();
                if (StringUtils.isNotBlank(migrationStatus)) {
                    configurationMessage += " " + '\n' + migrationStatus;
                }
                disableSaveButton = true;
            } else if (configurationProgress == ConfigurationProgress.IN_PROGRESS) { //projects configuration
                configurationMessage = MessageType.CONFIGURATION_IN_PROGRESS.getMessage();
                if (StringUtils.isNotBlank(configurationProgressMessage)) {
                    configurationMessage += " " + '\n' + configurationProgressMessage;
                }
                disableSaveButton = true;
            } else if (configurationProgress == ConfigurationProgress.DONE) {
                configurationMessage = MessageType.SAVED.getMessage();
                //reset progress state
                configurationProgress = ConfigurationProgress.NONE;
                if (StringUtils.isNotBlank(configurationProgressMessage)) {
                    configurationMessage += " " + '\n' + configurationProgressMessage;
                    //reset progress message
                    configurationProgressMessage = "";
                }
            } else if (configurationProgress == ConfigurationProgress.FAILED) {
                configurationMessage = MessageType.FAILED.getMessage();
                //reset progress state
                configurationProgress = ConfigurationProgress.NONE;
                if (StringUtils.isNotBlank(configurationProgressMessage)) {
                    configurationMessage += " " + '\n' + configurationProgressMessage;
                    //reset progress message
                    configurationProgressMessage = "";
                }
            }

            Boolean allProjectsIndicator = false;
            // A null stored flag is treated as false.
            if (pluginConfigurationManager.isAllProjects() != null) {
                allProjectsIndicator = pluginConfigurationManager.isAllProjects();
            }

            // An attribute set by the POST handlers overrides the message chosen above. For
            // example, a failed activation replaces the valid-key text with the reason for the
            // failure.
            if (request.getAttribute(ACTIVATION_MESSAGE) != null) {
                activationKeyMessage = (String) request.getAttribute(ACTIVATION_MESSAGE);
            }

            Map<String, Object> map = new HashMap<>();
            map.put(PROJECTS, projects);
            map.put(CONFIGURATION_MESSAGE, configurationMessage);
            map.put(ACTIVATION_KEY, activationKey);
            map.put(ACTIVATION_MESSAGE, activationKeyMessage);
            map.put(ALL_PROJECTS_INDICATOR, allProjectsIndicator);
            map.put(DISABLE_SAVE_BUTTON, disableSaveButton);
            render(response, "plugin.lorlerix.configure", map);
        } else {
            response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
        }
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        if (authenticationContext.isAuthenticated()) {
            // only an admin may change the activation and the integrated projects
            try {
                // Any exception from the global admin check results in 403 with no page rendered.
                permissionValidationService.validateForGlobal(Permission.ADMIN);
            } catch (Exception ex) {
                response.setStatus(HttpServletResponse.SC_FORBIDDEN);
                return;
            }

            String handleActivation = request.getParameter("checkActivateKey");

            // Only the literal "true" selects activation; any other value, or a missing parameter,
            // means a project-selection save.
            if ("true".equals(handleActivation)) {
                String activationKey = request.getParameter("activationKeyTextarea");
                handleActivationEvent(activationKey, response, request);
            } else {
                handleProjectSelectionEvent(request, response);
            }

            // Renders the page again in the same request. doGet reads the status and attributes
            // just set, so the handlers must run first.
            doGet(request, response);
        } else {
            response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
        }
    }

    /**
     * Read-only view of the shared progress state for other components.
     */
    public static ConfigurationProgress getConfigurationProgress() {
        return configurationProgress;
    }

    private void handleProjectSelectionEvent(HttpServletRequest request, HttpServletResponse response) {
        // This path always sets the valid activation message, before the progress check, so even a
        // rejected save shows it.
        request.setAttribute(ACTIVATION_MESSAGE, ActivationType.VALID.getMessage());

        // The check and the switch to IN_PROGRESS happen under one lock, so two concurrent saves
        // cannot both start. A rejected save returns without setting a status, and doGet then
        // shows the in-progress or migration message.
        synchronized (ConfigureServlet.class) {
            if (configurationProgress == ConfigurationProgress.IN_PROGRESS ||
                    ProjectServiceManager.isMigrationRunning()) {
                return;
            }

            configurationProgress = ConfigurationProgress.IN_PROGRESS;
        }
        String webhookUrl = pluginConfigurationManager.getWebhookUrl();
        List<ExtendedProject> projectsToRemove = new ArrayList<>();
        List<ExtendedProject> projectsToAdd = new ArrayList<>();

        boolean enableAllProjects = isEnableAllProjects(request);

        //get added and removed projects
        for (ExtendedProject extendedProject : ProjectServiceManager.getAllProjects()) {
            // Each project's checkbox is read from a request parameter named after the project
            // name followed by "Indicator".
            String parameterName = extendedProject.getName() + "Indicator";
            String enableProjectIntegration = request.getParameter(parameterName);

            IntegratedProject integratedProject = extendedProject.getIntegratedProject();

            // Because && binds tighter than ||, a project is skipped when it is already
            // integrated, or when enable-all is off and its box is not "true". Examples: not
            // integrated with box "true" is added; not integrated with enable-all on is added
            // whatever the box says; integrated with a missing or blank box and enable-all off is
            // removed; integrated with box "true", or with enable-all on, is kept.
            if (!enableAllProjects && !"true".equals(enableProjectIntegration) || integratedProject != null) {
                if (!enableAllProjects && StringUtils.isBlank(enableProjectIntegration) && integratedProject != null) { //removed
                    projectsToRemove.add(extendedProject);
                }
                continue;
            }

            projectsToAdd.add(extendedProject); //added
        }

        // Status 200 is set before saving, so doGet reports the outcome through the progress state
        // and not through the status.
        response.setStatus(HttpServletResponse.SC_OK);
        saveProjectConfiguration(projectsToAdd, projectsToRemove, webhookUrl, enableAllProjects);
    }

    private void saveProjectConfiguration(List<ExtendedProject> projectsToAdd, List<ExtendedProject> projectsToRemove, String webhookUrl, boolean enableAllProjects) {
        try {

            //reset message string
            configurationProgressMessage = "";
            saveProjectConfigurationInternal(projectsToAdd, projectsToRemove, webhookUrl, enableAllProjects);
        } catch (Exception ex) {
            logger.error("Configuration change failed.", ex);
            configurationProgress = ConfigurationProgress.FAILED;
        }
    }

    private void saveProjectConfigurationInternal(List<ExtendedProject> projectsToAdd, List<ExtendedProject> projectsToRemove,
                                                  String webhookUrl, boolean enableAllProjects) {
        try {

            //add projects
            boolean success = addProjects(projectsToAdd);

            //remove projects
            if (success) {
                success = removeProjects(projectsToRemove, webhookUrl);
            }

            //handle not all projects radio button
            if (success) {
                pluginConfigurationManager.setAllProjects(enableAllProjects);
                configurationProgress = ConfigurationProgress.DONE;
            } else {
                // On failure the all-projects flag is forced to false unless enable-all was
                // requested, in which case the stored value is left alone.
                if (!enableAllProjects) { //if all button is not pressed it should be false, otherwise true as it should already be
                    pluginConfigurationManager.setAllProjects(false);
                }
                configurationProgress = ConfigurationProgress.FAILED;
            }
        } catch (Exception ex) {
            logger.error("Configuration change failed.", ex);
            configurationProgress = ConfigurationProgress.FAILED;
        }
    }

    private boolean removeProjects(List<ExtendedProject> projectsToRemove, String webhookUrl) {
        int removedProjectsCounter = 0;
        int errorCounter = 0;
        // The add summary written by addProjects is kept as a prefix on its own line, so the final
        // message reports both steps.
        String initialMessage = configurationProgressMessage;
        if (StringUtils.isNotBlank(initialMessage)) {
            initialMessage += "\n";
        }

        for (ExtendedProject projectToRemove : projectsToRemove) {
            try {
                int projectId = projectToRemove.getId();

                List<ExtendedRepository> removedRepos = RepositoryServiceManager.getAllProjectRepositories(projectId);
                removedRepos = removedRepos.stream().filter(ExtendedRepository::isChecked).collect(Collectors.toList());
                // The removal webhook carries only repositories marked as checked. If there are
                // none, sendWebhook reports success without sending any request.
                boolean successRemove = sendWebhook("repositories_removed", removedRepos, webhookUrl);

                // A webhook failure ends the whole removal loop at once. Earlier projects stay
                // removed, later ones are untouched, and the counter text is replaced by the
                // failure note.
                if (!successRemove) {
                    configurationProgressMessage = initialMessage + "Webhook URL (from activation key) was unresponsive.";
                    return false;
                }

                if (projectToRemove.getIntegratedProject().getAllRepositoriesIncluded()) {
                    ProjectServiceManager.updateIncludeAllReposIndication(projectId, false);
                }

                //remove all repositories from project
                boolean removedAll = removeAllReposFromProject(removedRepos);

                // The integration record is dropped only if every repository hook was disabled.
                // Otherwise the thrown exception counts this project as failed, and the loop goes
                // on with the next one.
                if (removedAll) {
                    ProjectServiceManager.removeIntegratedProject(projectId);
                } else {
                    throw new IllegalStateException("Failed to turn off the hooks of the project's repositories.");
                }

                removedProjectsCounter++;
            } catch (Exception ex) {
                errorCounter++;
                logger.error("Failed to remove project from integration. Project key: " + projectToRemove.getKey(), ex);
            }

            // Rewritten after every project, so it always holds the counts so far, e.g. "2
            // projects removed from integration. Removal of 1 projects has failed."
            configurationProgressMessage = initialMessage + removedProjectsCounter + " projects removed from integration." + (errorCounter == 0 ? "" : " Removal of " + errorCounter + " projects has failed.");
        }

        // An empty list returns true and leaves the message unchanged.
        return errorCounter == 0;
    }

    /**
     * Disables each repository's hook and then deletes its stored issues. A hook failure sets the
     * result to false and skips issue deletion for that repository. An issue-deletion failure is
     * only logged and does not change the result.
     */
    private boolean removeAllReposFromProject(List<ExtendedRepository> removedRepos) {
        boolean removedAll = true;
        for (ExtendedRepository extendedRepository : removedRepos) {
            String fullRepoName = "";
            try {
                fullRepoName = RepositoryServiceManager.getFullRepoName(extendedRepository.getRepository());

                RepositoryHookServiceManager.disable(extendedRepository.getRepository());
            } catch (Exception ex) {
                logger.error("failed to remove repository hook. fullRepoName: " + fullRepoName, ex);
                removedAll = false;
                continue;
            }

            try {
                repoVulInfoService.deleteIssues(fullRepoName);
            } catch (Exception ex) {
                logger.error("failed to delete issues. fullRepoName: " + fullRepoName, ex);
            }
        }
        return removedAll;
    }

    private boolean addProjects(List<ExtendedProject> projectsToAdd) {
        int addedProjectsCounter = 0;
        int errorCounter = 0;
        for (ExtendedProject projectToAdd : projectsToAdd) {
            try {
                ProjectServiceManager.addIntegratedProject(projectToAdd.getId(), false);

                addedProjectsCounter++;
            } catch (Exception ex) {
                logger.error("Failed to add project to the integration. Project key: " + projectToAdd.getKey(), ex);
                errorCounter++;
            }

            // Overwrites the shared message with the counts after each project. With an empty list
            // the message stays as saveProjectConfiguration cleared it, and true is returned.
            configurationProgressMessage = addedProjectsCounter + " projects added to integration." + (errorCounter == 0 ? "" : " " + errorCounter + " projects could not be added.");
        }

        return errorCounter == 0;
    }

    /**
     * Builds the added-or-removed JSON under the given property name with the current user, and
     * sends it as an installation_repositories update. An empty list sends nothing and counts as
     * success.
     */
    private boolean sendWebhook(String propertyName, List<ExtendedRepository> changedRepos, String webhookUrl) {
        boolean success = true;
        if (!changedRepos.isEmpty()) {
            JsonObject jsonObject = JsonUtils.getAddedOrRemovedRepositoriesToJson(propertyName, changedRepos, authenticationContext.getCurrentUser(), true);
            WebhookSender webhookSender = new WebhookSender(webhookUrl);
            if (!webhookSender.sendWebhookUpdate(jsonObject.toString(),"installation_repositories")) {
                success = false;
            }
        }

        return success;
    }

    /**
     * True only when the projects parameter is present and every value equals "true". For example,
     * ["true"] gives true, ["true","false"] gives false, and a missing parameter gives false.
     */
    private boolean isEnableAllProjects(HttpServletRequest request) {
        boolean result = true;

        String[] values = request.getParameterValues(PROJECTS);
        if (values != null) {
            for (String value : values) {
                if (!"true".equals(value)) {
                    result = false;
                    break;
                }
            }
        } else {
            result = false;
        }

        return result;
    }

    private void handleActivationEvent(String activationKey, HttpServletResponse response, HttpServletRequest request) {
        // Starts as INVALID and failed, and only a passing webhook health check clears the failure
        // flag. A blank key, a key that does not parse, an empty agent configuration or a blank
        // webhook URL therefore all end as INVALID with 403.
        ActivationType activationType = ActivationType.INVALID;
        boolean activationFailed = true;
        String webhookUrl = null;
        String personalAccessToken = null;

        LicenseParameters licenseParameters = null;
        if (StringUtils.isNotBlank(activationKey)) { //no need to validate activation key if it's blank
            try {
                licenseParameters = LicenseKeyUtils.parserLicenseKey(activationKey);
                if (licenseParameters != null && licenseParameters.getStatus() == LicenseResultType.SUCCESS) {
                    // check connection with WS Identifier
                    HttpResponse getAgentConfigResponse = sendGetAgentConfigurationRequest(licenseParameters);
                    // A null response, which comes from an I/O failure, or any code other than
                    // "200" is reported as CONNECTION_FAILED_APP.
                    if (getAgentConfigResponse != null && getAgentConfigResponse.getResponseCode().equals(OK_RESPONSE_CODE)) {
                        Gson gson = new Gson();
                        AgentConfigurationResponse agentConfiguration = gson.fromJson(getAgentConfigResponse.getResponseBody(), AgentConfigurationResponse.class);
                        // decrypt
                        if (agentConfiguration != null && agentConfiguration.getConfiguration() != null) {
                            Map<String, String> configuration = decryptConfiguration(agentConfiguration.getConfiguration(), licenseParameters.getSecretKey());
                            webhookUrl = configuration.get("webhookUrl");
                            personalAccessToken = configuration.get("accessToken");
                            if (StringUtils.isNotBlank(webhookUrl)) {
                                //connect with controller
                                if (checkIfWebhookInterceptorConnected(webhookUrl)) {
                                    activationFailed = false;
                                }
                                else {
                                    activationType = ActivationType.CONNECTION_FAILED_INTERCEPTOR;
                                }
                            }
                        }
                    }
                    else {
                        activationType = ActivationType.CONNECTION_FAILED_APP;
                    }
                }
            } catch (Exception e) {
                // Exceptions from parsing, JSON decoding or decryption are logged, and the
                // activation stays failed with whatever type was set so far.
                logger.error("failed to handle activation event.", e);
            }
        }

        if (activationFailed) {
            // 403 on failure and 202 on success; doGet chooses its activation message from these
            // statuses.
            response.setStatus(403);
            request.setAttribute(ACTIVATION_MESSAGE, activationType.getMessage());
        } else {
            response.setStatus(202);

            //successful key activation:
            //1. Save the activation key to the "DB".
            //2. save new configuration: new orgToken, new webhook url, new personal access token.

            pluginConfigurationManager.setActivationKey(activationKey);
            // licenseParameters is not null here, because activationFailed can only become false
            // after a successful parse.
            pluginConfigurationManager.setLorlerixOrgToken(licenseParameters.getOrgToken());
            pluginConfigurationManager.setWebhookUrl(webhookUrl);
            pluginConfigurationManager.setPersonalAccessToken(personalAccessToken);
        }
    }

    /**
     * Replaces each value that carries the "encrypt:" marker with its AES decryption under the
     * key's secret. It works in place on the given map and returns that same map. Unmarked values
     * are kept, and a null value makes startsWith throw a NullPointerException.
     */
    private Map<String, String> decryptConfiguration(Map<String, String> mapConfig, String secretKey) throws Exception {
        for (String key : mapConfig.keySet()) {
            String paramValue = mapConfig.get(key);
            if (paramValue.startsWith("encrypt:")) {
                paramValue = paramValue.replace("encrypt:", "");
                paramValue = AesCrypto.decrypt(paramValue, secretKey);
                mapConfig.put(key, paramValue);
            }
        }
        return mapConfig;
    }

    private HttpResponse sendGetAgentConfigurationRequest(LicenseParameters licenseParameters) {
        HttpClient httpClient = new HttpClient();
        Map<String, String> headers = new HashMap<>();

        JsonObject requestJson = new JsonObject();
        requestJson.addProperty("requestType", "getAgentConfiguration");
        requestJson.addProperty("orgToken", licenseParameters.getOrgToken());
        requestJson.addProperty("confVer", licenseParameters.getConfVer());
        requestJson.addProperty("secretKey", licenseParameters.getSecretKey());
        requestJson.addProperty("userKey", licenseParameters.getUserKey());
        requestJson.addProperty("agentType", "bolt-4-op-bitbucket-scanner");
        requestJson.addProperty("agentVersion", "18.12.1");

        headers.put("content-type", "application/json");
        HttpResponse result;
        String urlToSend = "";
        try {
            // The URL comes from the key's environment identifier: backslashes become slashes, and
            // everything after the last slash is replaced by "internal", e.g. "a/b/c" becomes
            // "a/b/internal". An identifier with no slash makes substring throw. That exception is
            // not an IOException, so it reaches the caller's catch.
            urlToSend = licenseParameters.getWsEnvIdentifier().replace("\\", "/");
            urlToSend = urlToSend.substring(0, urlToSend.lastIndexOf("/")) + "/internal";
            result = httpClient.sendPostRequest(urlToSend, headers, -1, -1, false, requestJson.toString());
        } catch (IOException e) {
            logger.error("Failed to get agent configuration from WS. URL: " + urlToSend, e);
            result = null;
        }
        return result;
    }

    private boolean checkIfWebhookInterceptorConnected(String webhookUrl) {
        // The health-check address is the webhook URL with "/healthcheck" appended directly.
        String healthCheckUrl = webhookUrl + HEALTHCHECK_PREFIX_URL;

        boolean interceptorConnected = false;
        HttpClient httpClient = new HttpClient();
        Map<String, String> headers = new HashMap<>();

        HttpResponse httpResponse;
        try {
            httpResponse = httpClient.sendGetRequest(healthCheckUrl, null, headers, -1, -1, false);
        } catch (IOException e) {
            logger.error("Controller health check failed. URL: " + healthCheckUrl, e);
            httpResponse = null;
        }

        // Only a "200" response code counts as connected. An I/O error returns false, and so does
        // any other code, which is also logged.
        if (httpResponse != null) {
            if (httpResponse.getResponseCode().equals(OK_RESPONSE_CODE)) {
                interceptorConnected = true;
            } else {
                logger.error("Controller health check failed. URL: " + healthCheckUrl + ", responseCode: " + httpResponse.getResponseCode());
            }
        }

        return interceptorConnected;
    }
}
