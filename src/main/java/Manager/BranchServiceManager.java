/*
 * Reads a repository's default branch under elevated REPO_ADMIN permission and copies its fields
 * into a BranchDto. refService is static but filled through an instance setter, so an instance
 * must receive it before the static getDefaultBranch is called.
 */
package Manager;

import com.atlassian.bitbucket.permission.Permission;
import com.atlassian.bitbucket.repository.Branch;
import com.atlassian.bitbucket.repository.NoDefaultBranchException;
import com.atlassian.bitbucket.repository.RefService;
import com.atlassian.bitbucket.repository.Repository;
import com.atlassian.bitbucket.util.UncheckedOperation;

import models.BranchDto;

public class BranchServiceManager {

    private static RefService refService;

    public static BranchDto getDefaultBranch(final Repository repository) {
        BranchDto result = new BranchDto();
        try {
            // The lookup runs as an elevated operation so it succeeds even when the current user
            // has no admin rights on the repository.
            Branch defaultBranch = SecurityServiceManager.getSecurityService().withPermission(Permission.REPO_ADMIN, "Get default branch from repository " + repository.getName()).call(new UncheckedOperation<Branch>() {
                @Override
                public Branch perform() {
                    return refService.getDefaultBranch(repository);
                }
            });

            result.setDefault(defaultBranch.getIsDefault());
            result.setDisplayId(defaultBranch.getDisplayId());
            result.setId(defaultBranch.getId());
            result.setLatestCommit(defaultBranch.getLatestCommit());
            result.setType(defaultBranch.getType().toString());
        } catch (NoDefaultBranchException e) {
            // A repository with no default branch yields null rather than an empty DTO, so callers
            // must check for null.
            result = null;
        }

        return result;
    }

    public void setRefService(RefService refService) {
        this.refService = refService;
    }
}
