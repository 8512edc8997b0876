// Stand-in for the Bitbucket Server host API, which no registry serves: only what the plug-in and the stand-in host call.
package com.atlassian.bitbucket.permission;

import com.atlassian.bitbucket.project.Project;
import com.atlassian.bitbucket.repository.Repository;

public interface PermissionValidationService {
    /** Throws when the current user lacks the global permission. */
    void validateForGlobal(Permission permission);

    /** Throws when the current user lacks the permission on the project. */
    void validateForProject(Project project, Permission permission);

    /** Throws when the current user lacks the permission on the repository. */
    void validateForRepository(Repository repository, Permission permission);
}
