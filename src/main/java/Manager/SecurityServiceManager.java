/*
 * Holds the shared SecurityService and runs integration listings under an escalated ADMIN context,
 * so ProjectServiceManager and RepositoryServiceManager query with administrator permission
 * instead of the calling user's. The service reaches the static field only through the instance
 * setter, which must run before any static method here or RepositoryServiceManager's escalated
 * lookups are used.
 */
package Manager;

import com.atlassian.bitbucket.permission.Permission;
import com.atlassian.bitbucket.user.SecurityService;
import com.atlassian.bitbucket.util.UncheckedOperation;

import java.util.List;

import models.ExtendedProject;
import models.ExtendedRepository;

public class SecurityServiceManager {

    private static SecurityService securityService;

    public static SecurityService getSecurityService() {
        return securityService;
    }

    public static List<ExtendedProject> getIntegratedProjectsFromSecurityContext() {
        return securityService.withPermission(
                Permission.ADMIN, "Get all projects for Mend integration").call(
                new UncheckedOperation<List<ExtendedProject>>() {
                    @Override
                    public List<ExtendedProject> perform() {
                        return ProjectServiceManager.getIntegratedProjects();
                    }
                }
        );
    }

    /**
     * Returns only the project's repositories whose hook is enabled, each marked checked.
     */
    public static List<ExtendedRepository> getIntegratedReposFromSecurityContext(int projectId) {
        return securityService.withPermission(
                Permission.ADMIN, "Get all project repos for Mend integration").call(
                new UncheckedOperation<List<ExtendedRepository>>() {
                    @Override
                    public List<ExtendedRepository> perform() {
                        return RepositoryServiceManager.getIntegratedProjectRepositories(projectId);
                    }
                }
        );
    }

    public void setSecurityService(SecurityService securityService) {
        SecurityServiceManager.securityService = securityService;
    }
}
