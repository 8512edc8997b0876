/*
 * Tracks which Bitbucket projects are integrated by keeping one IntegratedProject record per
 * project id, and pairs those records with projects from ProjectService as ExtendedProject
 * objects. It also runs a one-time migration that builds project records from the older
 * all-repositories flag or from existing repository integrations, and records completion in plugin
 * settings. Services are static fields filled by instance setters. The configuration manager is
 * fetched when the class is initialised, so the settings factory must be injected before this
 * class is first used.
 */
package Manager;

import activeObject.IntegratedProject;
import activeObject.IntegratedProjectService;
import activeObject.IntegratedProjectServiceImpl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.bitbucket.permission.Permission;
import com.atlassian.bitbucket.project.Project;
import com.atlassian.bitbucket.project.ProjectService;
import com.atlassian.bitbucket.util.Page;
import com.atlassian.bitbucket.util.PageRequest;
import com.atlassian.bitbucket.util.PageRequestImpl;
import com.atlassian.bitbucket.util.UncheckedOperation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import models.ExtendedProject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProjectServiceManager {

    private static final Logger logger = LoggerFactory.getLogger(ProjectServiceManager.class);

    private static ProjectService projectService;
    private static IntegratedProjectService integratedProjectService;
    /**
     * Resolved during class initialisation, so the singleton's factory must already be set when
     * this class first loads.
     */
    private static final PluginConfigurationManager pluginConfigurationManager = PluginConfigurationManagerSingleton.getInstance();
    /**
     * Volatile so that the unlocked checks in migrateToProjectBasedIntegration and the status
     * getters see updates made by the migrating thread.
     */
    private static volatile boolean isMigrationRunning = false;
    private static volatile String migrationStatusMessage = "";
    private static final Object lock = new Object();

    /**
     * A project counts as integrated whenever a record exists for its id, whatever its
     * all-repositories setting.
     */
    public static boolean isLorleRixIntegrationEnabled(Project project) {
        final IntegratedProject integratedProject = integratedProjectService.get(project.getId());

        return integratedProject != null;
    }

    public static void addIntegratedProject(int projectId, boolean includeAllRepositories) {
        integratedProjectService.add(projectId, includeAllRepositories);
    }

    public static void updateIncludeAllReposIndication(int projectId, boolean includeAllRepositories) {
        integratedProjectService.updateAllReposIncluded(projectId, includeAllRepositories);
    }

    public static void removeIntegratedProject(int projectId) {
        integratedProjectService.delete(projectId);
    }

    public static ExtendedProject getProjectFromPath(String[] components) {
        ExtendedProject extendedProject;
        // The project key is the second element of the split path; a null array or one with fewer
        // than two elements gives null.
        if (components != null && components.length >= 2) {
            String projectKey = components[1];
            extendedProject = getProjectByKey(projectKey);
        } else {
            extendedProject = null;
        }

        return extendedProject;
    }

    public static ExtendedProject getExtendedProject(Project project) {
        ExtendedProject extendedProject = new ExtendedProject(project);
        final IntegratedProject integratedProject = integratedProjectService.get(project.getId());
        extendedProject.setIntegratedProject(integratedProject);

        return extendedProject;
    }

    public static ExtendedProject getProjectByKey(final String projectKey) {
        // Runs with elevated PROJECT_ADMIN so the key lookup works for users without admin rights
        // on the project; an unknown key gives null.
        Project project = SecurityServiceManager.getSecurityService().withPermission(Permission.PROJECT_ADMIN, "Find Project from path").call(new UncheckedOperation<Project>() {
            @Override
            public Project perform() {
                return projectService.getByKey(projectKey);
            }
        });

        return project == null ? null : getExtendedProject(project);
    }

    public static List<ExtendedProject> getAllProjects() {
        return getProjects(false);
    }

    public static List<ExtendedProject> getIntegratedProjects() {
        return getProjects(true);
    }

    public static boolean isMigrationRunning() {
        return isMigrationRunning;
    }

    public static String getMigrationStatusMessage() {
        return migrationStatusMessage;
    }

    /**
     * Returns at once when a migration is running or already recorded, so concurrent or repeated
     * calls do nothing. The lock lets only one thread into the body at a time.
     */
    public static void migrateToProjectBasedIntegration() {
        if (isMigrationRunning) {
            return;
        }

        if (pluginConfigurationManager.hasMigrationRan()) {
            return;
        }

        synchronized (lock) {
            // re-check under the lock in case another thread started or finished the migration
            if (isMigrationRunning || pluginConfigurationManager.hasMigrationRan()) {
                return;
            }

            logger.info("Started migration...");
            isMigrationRunning = true;

            try {
                int totalProjectsCounter = 0;
                int migratedProjectsCounter = 0;
                // The old global flag becomes the all-projects flag. When it is set, every project
                // is added with all repositories included; otherwise only projects that already
                // have integrated repositories are added, with that flag false.
                boolean isAllRepositories = pluginConfigurationManager.isAllRepositories();
                pluginConfigurationManager.setAllProjects(isAllRepositories);

                boolean isLastPage = false;
                // Pages through all projects 1000 at a time from offset 0, following each page's
                // next request until the last page is reached.
                PageRequest pageRequest = new PageRequestImpl(0, 1000);
                while (!isLastPage) {
                    Page<Project> projectPage = projectService.findAll(pageRequest);
                    isLastPage = projectPage.getIsLastPage();
                    pageRequest = projectPage.getNextPageRequest();
                    for (Project project: projectPage.getValues()) {
                        totalProjectsCounter++;
                        final int projectId = project.getId();
                        if (isAllRepositories) {
                            integratedProjectService.add(projectId, true);
                            migratedProjectsCounter++;
                        } else {
                            boolean doesProjectHasIntegratedRepos = RepositoryServiceManager.doesProjectHaveIntegratedRepos(projectId);
                            if (doesProjectHasIntegratedRepos) {
                                integratedProjectService.add(projectId, false);
                                migratedProjectsCounter++;
                            }
                        }

                        // Updated after every project so a status poll sees progress; for example,
                        // after five projects are scanned and two added it reads "Migrated 2
                        // projects. Checked 5 projects.".
                        migrationStatusMessage = "Migrated " + migratedProjectsCounter + " projects. Checked " + totalProjectsCounter + " projects.";
                   }
                }

                // Set only after every page completes, so a failure part way leaves the flag false
                // and a later call runs the migration over all projects again.
                pluginConfigurationManager.setMigrationRan(true);
                logger.info("Finished migration. isAllRepositories: " + isAllRepositories + ", totalProjects: " + totalProjectsCounter + ", migratedProjects = " + migratedProjectsCounter);
            } catch (Exception ex) {
                logger.error("Migration failed!", ex);
            }

            // Reset after both success and failure, since the catch above swallows the exception.
            isMigrationRunning = false;
        }
    }

    public void setProjectService(ProjectService projectService) {
        this.projectService = projectService;
    }

    public ProjectService getProjectService() {
        return projectService;
    }

    public void setActiveObjects(ActiveObjects activeObjects) {
        // Builds a new record service around the given ActiveObjects; every static method here
        // uses it, so this must run before any of them.
        integratedProjectService = new IntegratedProjectServiceImpl(activeObjects);
    }

    /**
     * Loads all integration records once into a map keyed by project id, then pages through all
     * projects and attaches the record where one exists. For example, projects 1, 2 and 3 with a
     * record only for 2 give [2] when only integrated projects are wanted; otherwise they give [1,
     * 2, 3], with only 2 carrying its record. Records whose id matches no existing project are
     * left out.
     */
    private static List<ExtendedProject> getProjects(boolean onlyIncludeIntegratedProjects) {
        List<ExtendedProject> extendedProjects = new ArrayList<>();

        Map<Integer, IntegratedProject> integratedProjectsMap = integratedProjectService.getAll();

        boolean isLastPage = false;
        PageRequest pageRequest = new PageRequestImpl(0, 1000);
        while (!isLastPage) {
            Page<Project> projectPage = projectService.findAll(pageRequest);
            isLastPage = projectPage.getIsLastPage();
            pageRequest = projectPage.getNextPageRequest();
            for (Project project : projectPage.getValues()) {
                ExtendedProject extendedProject = new ExtendedProject(project);
                if (integratedProjectsMap.containsKey(project.getId())) {
                    extendedProject.setIntegratedProject(integratedProjectsMap.get(project.getId()));
                    extendedProjects.add(extendedProject);
                } else if (!onlyIncludeIntegratedProjects) {
                    extendedProjects.add(extendedProject);
                }
            }

        }

        return extendedProjects;
    }
}
