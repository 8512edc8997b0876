/*
 * Serves the per-project configuration page: GET renders the project's repositories with their
 * names sorted, plus an optional status message. POST lets a project admin switch the push hook on
 * or off per repository, or for all of them. POST notifies the webhook of added and removed
 * repositories and rolls the hooks back if a notice fails. It then stores the include-all flag and
 * puts a message on the request before calling doGet to re-render. Both methods answer 401 when
 * unauthenticated and 404 when the path does not resolve to an integrated project.
 */
package com.lorlerix.bitbucket.plugin;

import Manager.PluginConfigurationManager;
import Manager.PluginConfigurationManagerSingleton;
import Manager.ProjectServiceManager;
import Manager.RepositoryHookServiceManager;
import Manager.RepositoryServiceManager;

import activeObject.RepoVulInfoService;

import com.atlassian.bitbucket.auth.AuthenticationContext;
import com.atlassian.bitbucket.hook.repository.RepositoryHook;
import com.atlassian.bitbucket.permission.Permission;
import com.atlassian.bitbucket.permission.PermissionValidationService;
import com.atlassian.soy.renderer.SoyTemplateRenderer;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import models.ExtendedProject;
import models.ExtendedRepository;
import models.MessageType;
import models.WebhookSender;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import utils.JsonUtils;
import utils.StringUtils;

public class ProjectServlet extends AbstractServlet {


    private static final Logger logger = LoggerFactory.getLogger(ProjectServlet.class);
    private static final String CONFIGURATION_MESSAGE = "configurationMessage";
    private static final String REPOSITORIES = "repositories";
    private static final String PROJECT = "project";
    private static final String ALL_REPOSITORIES_INDICATOR = "allRepositoriesIndicator";

    private final PluginConfigurationManager pluginConfigurationManager;
    private final RepoVulInfoService repoVulInfoService;
    private final AuthenticationContext authenticationContext;
    private final PermissionValidationService permissionValidationService;

    @Inject
    public ProjectServlet(SoyTemplateRenderer soyTemplateRenderer, RepoVulInfoService repoVulInfoService,
                          AuthenticationContext authenticationContext, PermissionValidationService permissionValidationService) {
        super(soyTemplateRenderer);
        this.repoVulInfoService = repoVulInfoService;
        pluginConfigurationManager = PluginConfigurationManagerSingleton.getInstance();
        this.authenticationContext = authenticationContext;
        this.permissionValidationService = permissionValidationService;

    }


    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        if (!authenticationContext.isAuthenticated()) {
            response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            return;
        }

        // The project is looked up from the path segments, for example a path of "/KEY" splits
        // into "" and "KEY".
        String[] requestPathParts = request.getPathInfo().split("/");
        ExtendedProject project = ProjectServiceManager.getProjectFromPath(requestPathParts);

        if (project == null || project.getIntegratedProject() == null) {
            response.setStatus(HttpServletResponse.SC_NOT_FOUND);
            return;
        }

        List<ExtendedRepository> repositories = RepositoryServiceManager.getAllProjectRepositories(project.getId());
        // Sorted by name so the page lists repositories in a stable order.
        repositories.sort(Comparator.comparing(ExtendedRepository::getName));

        String configurationMessage = "";
        // The message is taken only when the status is 202, 200 or 500; doPost always leaves 200
        // or 500 before calling here, so its message always shows.
        if ((response.getStatus() == HttpServletResponse.SC_ACCEPTED) || (response.getStatus() == HttpServletResponse.SC_OK) ||
                (response.getStatus() == HttpServletResponse.SC_INTERNAL_SERVER_ERROR)) {
            if (request.getAttribute(CONFIGURATION_MESSAGE) != null) {
                configurationMessage = (String) request.getAttribute(CONFIGURATION_MESSAGE);
            }
        }

        // Read after any update by doPost, so the page shows the flag as just stored.
        Boolean allRepositoriesIndicator = project.areAllRepositoriesIncluded();

        Map<String, Object> map = new HashMap<>();
        map.put(REPOSITORIES, repositories);
        map.put(PROJECT, project.getProject());
        map.put(CONFIGURATION_MESSAGE, configurationMessage);
        map.put(ALL_REPOSITORIES_INDICATOR, allRepositoriesIndicator);

        render(response, "plugin.lorlerix.projectconfigure", map);
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        if (!authenticationContext.isAuthenticated()) {
            response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            return;
        }

        // keep webhook URL
        String webhookUrl = this.pluginConfigurationManager.getWebhookUrl();

        List<ExtendedRepository> addedRepos = new LinkedList<>();
        List<ExtendedRepository> removedRepos = new LinkedList<>();
        String[] requestPathParts = request.getPathInfo().split("/");
        ExtendedProject project = ProjectServiceManager.getProjectFromPath(requestPathParts);
        if (project == null || project.getIntegratedProject() == null) {
            response.setStatus(HttpServletResponse.SC_NOT_FOUND);
            return;
        }

        // only a project admin may turn the project's hooks on and off
        try {
            // Any exception from validation is treated as missing PROJECT_ADMIN and answered with
            // 403 before any hook is touched.
            permissionValidationService.validateForProject(project.getProject(), Permission.PROJECT_ADMIN);
        } catch (Exception ex) {
            response.setStatus(HttpServletResponse.SC_FORBIDDEN);
            return;
        }

        List<ExtendedRepository> repositories = RepositoryServiceManager.getAllProjectRepositories(project.getId());
        // Computed once for the request and applied to every repository in the loop.
        boolean enableAllRepositories = isEnableAllRepositories(request);

        for (ExtendedRepository extendedRepository : repositories) {

            // Each repository has its own form field, named by its extended full name followed by
            // "Indicator".
            String parameterName = RepositoryServiceManager.getExtendFullRepoName(extendedRepository.getRepository(), project.getName()) + "Indicator";
            String enableHook = request.getParameter(parameterName);

            final RepositoryHook repositoryHook = RepositoryHookServiceManager.getByKey(extendedRepository.getRepository());

            // A hook is enabled only if it is not already on, so repositories already enabled are
            // not reported as added again.
            if ((enableAllRepositories || "true".equals(enableHook)) && (repositoryHook == null || !repositoryHook.isEnabled())) {
                // add to enabled repositories
                addedRepos.add(extendedRepository);
                RepositoryHookServiceManager.enable(extendedRepository.getRepository());

            } else if (!enableAllRepositories && StringUtils.isBlank(enableHook)) {
                // disable hook
                if ((repositoryHook != null) && (repositoryHook.isEnabled())) {
                    removedRepos.add(extendedRepository);
                    RepositoryHookServiceManager.disable(extendedRepository.getRepository());
                }
            }
        }

        // 200 is the default outcome; either failed notice below changes it to 500.
        response.setStatus(HttpServletResponse.SC_OK);
        boolean successAdd = sendWebhook("repositories_added", addedRepos, webhookUrl);
        if (!successAdd) {
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            // Rollback: if the added notice fails, the hooks just enabled are turned off again, so
            // the hook state matches what the webhook was told.
            RepositoryHookServiceManager.disableHooks(addedRepos);
        }

        // send update to WSS
        boolean successRemove = sendWebhook("repositories_removed", removedRepos, webhookUrl);
        if (!successRemove) {
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            // Rollback for removals: the hooks just disabled are turned back on, and their stored
            // issues are kept.
            RepositoryHookServiceManager.enableHooks(removedRepos);
        } else {
            // Issues are deleted only after the removal notice succeeds; each repository has its
            // own try, so one failed deletion does not stop the rest.
            for (ExtendedRepository extendedRepository : removedRepos) {
                String fullRepoName = "";
                try {
                    fullRepoName = RepositoryServiceManager.getFullRepoName(extendedRepository.getRepository());
                    this.repoVulInfoService.deleteIssues(fullRepoName);
                } catch (Exception ex) {
                    // failed to delete fullRepoName from DB
                    logger.error("failed to delete issues. fullRepoName: " + fullRepoName, ex);
                }
            }
        }

        MessageType messageType = null;
        // Message choice, for example two added and one removed gives SCANNING; nothing added and
        // one removed gives SAVED; any failed notice gives FAILED.
        if (successAdd && successRemove) {
            if (!addedRepos.isEmpty()) {
                messageType = MessageType.SCANNING;
            } else if (!removedRepos.isEmpty()) {
                messageType = MessageType.SAVED;
            }
        } else {
            messageType = MessageType.FAILED;
        }

        // The include-all flag is stored only when both notices succeeded; a save with no changes
        // still gets SAVED here.
        if (successAdd && successRemove) {
            ProjectServiceManager.updateIncludeAllReposIndication(project.getId(), enableAllRepositories);
            if (messageType == null) {
                messageType = MessageType.SAVED;
            }
        }

        if (messageType != null) {
            request.setAttribute(CONFIGURATION_MESSAGE, messageType.getMessage());
        }

        // Re-renders through doGet with the status and message set above, instead of redirecting.
        doGet(request, response);
    }

    private boolean sendWebhook(String propertyName, List<ExtendedRepository> changedRepos, String webhookUrl) {
        boolean success = true;
        // An empty list sends no request and counts as success, so a save with nothing added or
        // removed never fails here.
        if (!changedRepos.isEmpty()) {
            JsonObject jsonObject = JsonUtils.getAddedOrRemovedRepositoriesToJson(propertyName, changedRepos,
                    authenticationContext.getCurrentUser(), true);
            WebhookSender webhookSender = new WebhookSender(webhookUrl);
            // Every notice uses the installation_repositories event name, with the current user as
            // the actor.
            if (!webhookSender.sendWebhookUpdate(jsonObject.toString(), "installation_repositories")) {
                success = false;
            }

        }

        return success;
    }

    private boolean isEnableAllRepositories(HttpServletRequest request) {
        // True only when the "repositories" parameter is present and every value equals "true";
        // for example "true","false" gives false, and an absent parameter gives false.
        boolean result = true;
        String[] values = request.getParameterValues(REPOSITORIES);
        if (values != null) {
            for (String value : values) {
                if (!("true".equals(value))) {
                    result = false;
                    break;
                }
            }
        } else {
            result = false;
        }
        return result;
    }
}
