/*
 * Keeps the integration's repository and project state in step with Bitbucket events, and notifies
 * the configured webhook. Hook enable and disable events for the push hook become repository added
 * or removed notices. New repositories in projects that include all repositories get the hook
 * turned on automatically, and deleted repositories have their stored issues removed. New and
 * deleted projects update the integrated project list. The setter that receives the plugin event
 * manager also installs a PluginEventsListener, which destroy later unregisters; it must run after
 * setActiveObjects so that the listener gets a usable ActiveObjects.
 */
package com.lorlerix.bitbucket.plugin;

import Manager.PluginConfigurationManagerSingleton;
import Manager.ProjectServiceManager;
import Manager.RepositoryHookServiceManager;
import Manager.RepositoryServiceManager;

import activeObject.RepoVulInfoService;
import activeObject.RepoVulInfoServiceImpl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.bitbucket.event.hook.RepositoryHookDisabledEvent;
import com.atlassian.bitbucket.event.hook.RepositoryHookEnabledEvent;
import com.atlassian.bitbucket.event.project.ProjectCreatedEvent;
import com.atlassian.bitbucket.event.project.ProjectDeletedEvent;
import com.atlassian.bitbucket.event.repository.RepositoryCreatedEvent;
import com.atlassian.bitbucket.event.repository.RepositoryDeletedEvent;
import com.atlassian.bitbucket.repository.Repository;
import com.atlassian.bitbucket.scope.RepositoryScope;
import com.atlassian.event.api.EventListener;
import com.atlassian.plugin.event.PluginEventManager;

import java.util.LinkedList;
import java.util.List;

import javax.inject.Named;

import models.ExtendedProject;
import models.ExtendedRepository;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;

import utils.SendingUtils;

@Named("initAndDestroyNotifier")
public class DestroyNotifier implements DisposableBean {

    private static final Logger logger = LoggerFactory.getLogger(DestroyNotifier.class);
    private static final String INSTALLATION_REPOSITORIES = "installation_repositories";
    /**
     * Used to build a RepoVulInfoService on every repository deletion, and passed once to
     * PluginEventsListener.install from the plugin event manager setter.
     */
    private ActiveObjects activeObjects;
    private PluginEventManager pluginEventManager;
    /**
     * Set only by setPluginEventManager; destroy unregisters exactly this instance.
     */
    private PluginEventsListener pluginEventsListener;


    @EventListener
    public void onRepositoryHookEnabledEvent(RepositoryHookEnabledEvent repositoryHookEnabledEvent) {

        logger.info("DestroyNotifier.onRepositoryHookEnabledEvent has been called");

        // Only the push hook's key counts, and nothing is sent while configuration is in progress.
        if (activateRepositoryHookEvent(repositoryHookEnabledEvent.getRepositoryHookKey())){

            // The cast assumes the hook event has a repository scope; any other scope throws
            // ClassCastException before anything is sent.
            Repository repository = ((RepositoryScope) repositoryHookEnabledEvent.getScope()).getRepository();
            List<ExtendedRepository> repositories = new LinkedList<>();
            repositories.add(new ExtendedRepository(repository));

            SendingUtils.sendUpdateOnEnabledOrDisabledEvent(repositories, INSTALLATION_REPOSITORIES, "repositories_added",
                    repositoryHookEnabledEvent.getUser(), true);
        }
    }

    @EventListener
    public void onRepositoryHookDisabledEvent(RepositoryHookDisabledEvent repositoryHookDisabledEvent) {

        logger.info("DestroyNotifier.onRepositoryHookDisabledEvent has been called");

        if (activateRepositoryHookEvent(repositoryHookDisabledEvent.getRepositoryHookKey())){
            Repository repository = ((RepositoryScope) repositoryHookDisabledEvent.getScope()).getRepository();

            // Turning off one repository's hook means the project no longer has all repositories
            // included, so the project flag is cleared before the removal notice goes out.
            ProjectServiceManager.updateIncludeAllReposIndication(repository.getProject().getId(), false);

            List<ExtendedRepository> repositories = new LinkedList<>();
            repositories.add(new ExtendedRepository(repository));

            SendingUtils.sendUpdateOnEnabledOrDisabledEvent(repositories, INSTALLATION_REPOSITORIES, "repositories_removed",
                    repositoryHookDisabledEvent.getUser(), true);
        }
    }

    @EventListener
    public void onRepositoryCreatedEvent(RepositoryCreatedEvent repositoryCreatedEvent) {

        logger.info("DestroyNotifier.onRepositoryCreatedEvent has been called");

        ExtendedProject project = ProjectServiceManager.getExtendedProject(repositoryCreatedEvent.getRepository().getProject());
        // When the project is flagged as including all repositories, each new repository gets the
        // hook enabled at once, so the flag keeps holding.
        if (project.areAllRepositoriesIncluded()) {
            Repository repository = repositoryCreatedEvent.getRepository();
            RepositoryHookServiceManager.enable(repository);
        }
    }

    @EventListener
    public void onRepositoryDeletedEvent(RepositoryDeletedEvent repositoryDeletedEvent) {

        logger.info("DestroyNotifier.onRepositoryDeletedEvent has been called");
        // A fresh service is built per deletion from the injected ActiveObjects; it is null if
        // setActiveObjects never ran.
        RepoVulInfoService repoVulInfoService = new RepoVulInfoServiceImpl(activeObjects);
        Repository repository = repositoryDeletedEvent.getRepository();
        String fullRepoName = RepositoryServiceManager.getFullRepoName(repository);
        // Stored issues are keyed by the full repository name, so the name is resolved from the
        // repository before it is gone.
        repoVulInfoService.deleteIssues(fullRepoName);

        List<ExtendedRepository> repositories = new LinkedList<>();
        repositories.add(new ExtendedRepository(repository));

        // Unlike the hook listeners, this removal notice is sent for every deleted repository,
        // whether or not its hook was enabled.
        SendingUtils.sendUpdateOnEnabledOrDisabledEvent(repositories, INSTALLATION_REPOSITORIES, "repositories_removed",
                repositoryDeletedEvent.getUser(), true);
    }

    @EventListener
    public void onProjectCreatedEvent(ProjectCreatedEvent projectCreatedEvent) {

        logger.info("DestroyNotifier.onProjectCreatedEvent has been called");

        // Projects created while the plugin is set to all projects are registered as integrated
        // with the include-all flag off; otherwise the project is ignored.
        if (PluginConfigurationManagerSingleton.getInstance().isAllProjects()){
            ProjectServiceManager.addIntegratedProject(projectCreatedEvent.getProject().getId(), false);
        }
    }

    @EventListener
    public void onProjectDeletedEvent(ProjectDeletedEvent projectDeletedEvent) {

        logger.info("DestroyNotifier.onProjectDeletedEvent has been called");
        // Runs for every deleted project, whether or not it was integrated.
        ProjectServiceManager.removeIntegratedProject(projectDeletedEvent.getProject().getId());

    }

    @Override
    public void destroy() {

        logger.info("DestroyNotifier.destroy has been called");
        // Stops uninstall handling once this bean is torn down; it assumes setPluginEventManager
        // has already run.
        pluginEventManager.unregister(pluginEventsListener);
    }

    private boolean activateRepositoryHookEvent(String hookName) {
        boolean activate = false;
        // Both parts must hold: a matching key during configuration, or any other hook key at any
        // time, gives false.
        if (ConfigureServlet.getConfigurationProgress() != ConfigurationProgress.IN_PROGRESS &&
                RepositoryHookServiceManager.getPushHookName().equals(hookName)) {
            activate = true;
        }
        return activate;
    }

    public void setActiveObjects(ActiveObjects activeObjects) {

        this.activeObjects = activeObjects;
    }

    public void setPluginEventManager(PluginEventManager pluginEventManager) {
        this.pluginEventManager = pluginEventManager;
        // install reads activeObjects as it is now; if setActiveObjects has not run yet, the
        // listener gets null and skips issue deletion during uninstall.
        pluginEventsListener = PluginEventsListener.install(pluginEventManager, activeObjects);
    }
}
