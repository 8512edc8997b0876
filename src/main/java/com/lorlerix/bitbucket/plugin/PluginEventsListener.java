/*
 * Handles uninstall of this plugin: it clears the stored configuration, then walks every
 * integrated project and tells the webhook which repositories are being removed. It also disables
 * their hooks, deletes stored issues for repositories whose hook was on, and drops each project
 * from the integrated list. Instances are made only through install, which registers them with the
 * plugin event manager; the caller keeps the returned object so it can unregister it.
 */
package com.lorlerix.bitbucket.plugin;

import Manager.PluginConfigurationManager;
import Manager.PluginConfigurationManagerSingleton;
import Manager.ProjectServiceManager;
import Manager.RepositoryHookServiceManager;
import Manager.RepositoryServiceManager;
import Manager.SecurityServiceManager;

import activeObject.RepoVulInfoService;
import activeObject.RepoVulInfoServiceImpl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.bitbucket.hook.repository.RepositoryHook;
import com.atlassian.plugin.event.PluginEventListener;
import com.atlassian.plugin.event.PluginEventManager;
import com.atlassian.plugin.event.events.PluginUninstallingEvent;

import java.util.List;

import models.ExtendedProject;
import models.ExtendedRepository;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import utils.SendingUtils;

public class PluginEventsListener {

    private static final Logger logger = LoggerFactory.getLogger(PluginEventsListener.class);
    private static final String UNINSTALL_PLUGIN = "uninstall_plugin";

    private final PluginConfigurationManager pluginConfigurationManager;
    private final RepoVulInfoService repoVulInfoService;

    private PluginEventsListener(ActiveObjects activeObjects) {
        // A null ActiveObjects leaves the service null; the uninstall loop checks for this and
        // skips issue deletion.
        if (activeObjects == null) {
            this.repoVulInfoService = null;
        } else {
            this.repoVulInfoService = new RepoVulInfoServiceImpl(activeObjects);
        }
        this.pluginConfigurationManager = PluginConfigurationManagerSingleton.getInstance();
    }

    public static PluginEventsListener install(PluginEventManager pluginEventManager, ActiveObjects activeObjects) {
        PluginEventsListener pluginEventsListener = new PluginEventsListener(activeObjects);
        // Registration is what makes the uninstall handler fire; an instance built without it
        // would receive no events.
        pluginEventManager.register(pluginEventsListener);
        return pluginEventsListener;
    }

    /*-------------------------- Event Listeners --------------------------*/

    @PluginEventListener
    public void onPluginUninstallingEvent(PluginUninstallingEvent pluginUninstalledEvent) {
        logger.info("PluginEventsListener.onPluginUninstallingEvent has been called");
        // Uninstall events for other plugins are ignored by comparing keys with PLUGIN_KEY.
        if ((null != pluginUninstalledEvent) && (null != pluginUninstalledEvent.getPlugin()) &&
                (PluginConfigurationManagerSingleton.PLUGIN_KEY.equals(pluginUninstalledEvent.getPlugin().getKey()))) {

            // keep webhook URL
            String webhookUrl = this.pluginConfigurationManager.getWebhookUrl();

            // The webhook URL was read before this clearing, so the removal notices below can
            // still be sent to the old address.
            this.pluginConfigurationManager.setActivationKey(null);
            this.pluginConfigurationManager.setLorlerixOrgToken(null);
            this.pluginConfigurationManager.setWebhookUrl(null);
            this.pluginConfigurationManager.setPersonalAccessToken(null);
            this.pluginConfigurationManager.setAllRepositories(null);
            this.pluginConfigurationManager.setAllProjects(null);
            this.pluginConfigurationManager.setMigrationRan(null);

            // Integrated projects and their repositories are read from the security context, after
            // the configuration above has been cleared.
            List<ExtendedProject> integratedProjects = SecurityServiceManager.getIntegratedProjectsFromSecurityContext();
            for (ExtendedProject integratedProject : integratedProjects) {

                // Each project has its own try, so a failure in one project is logged and the loop
                // goes on with the next.
                try {
                    int projectId = integratedProject.getId();

                    List<ExtendedRepository> extendedRepositories = SecurityServiceManager.getIntegratedReposFromSecurityContext(projectId);

                    // An empty repository list sends nothing; the project is still removed at the
                    // end.
                    if (!extendedRepositories.isEmpty()) {
                        SendingUtils.sendUpdateOnEnabledOrDisabledEvent(extendedRepositories, UNINSTALL_PLUGIN, "repositories_removed",
                    null, false, webhookUrl);
                    }
                    for (ExtendedRepository extendedRepository : extendedRepositories) {
                        RepositoryHook repositoryHook = RepositoryHookServiceManager.getByKey(extendedRepository.getRepository());
                        // Only repositories whose hook exists and is enabled get disabled and have
                        // their stored issues deleted.
                        if (repositoryHook != null && repositoryHook.isEnabled()) {
                            RepositoryHookServiceManager.disable(extendedRepository.getRepository());
                            String fullRepoName = RepositoryServiceManager.getFullRepoName(extendedRepository.getRepository());
                            if (this.repoVulInfoService != null) {
                                this.repoVulInfoService.deleteIssues(fullRepoName);
                            }
                        }
                    }

                    // Reached only if nothing above threw for this project; otherwise the project
                    // stays in the integrated list.
                    ProjectServiceManager.removeIntegratedProject(projectId);

                } catch (Exception ex) {
                    logger.error("Failed to uninstall project from Mend integration: " + integratedProject.getKey(), ex);
                }
            }
        }
    }
}
