/*
 * Checks, enables and disables this plugin's push hook on repositories through
 * RepositoryHookService, addressing the hook by the fixed key PUSH_HOOK_NAME in a repository
 * scope. Reading the hook state first checks the current user's write access, then reads with
 * elevated admin permission. Enabling and disabling run with the caller's own permissions. The two
 * services are static fields filled by instance setters.
 */
package Manager;

import com.atlassian.bitbucket.hook.repository.DisableRepositoryHookRequest;
import com.atlassian.bitbucket.hook.repository.EnableRepositoryHookRequest;
import com.atlassian.bitbucket.hook.repository.RepositoryHook;
import com.atlassian.bitbucket.hook.repository.RepositoryHookService;
import com.atlassian.bitbucket.permission.Permission;
import com.atlassian.bitbucket.permission.PermissionValidationService;
import com.atlassian.bitbucket.repository.Repository;
import com.atlassian.bitbucket.scope.RepositoryScope;
import com.atlassian.bitbucket.util.UncheckedOperation;

import java.util.List;

import models.ExtendedRepository;

public class RepositoryHookServiceManager {

    /**
     * Every lookup, enable and disable addresses the hook by this string, so all three depend on
     * it matching the hook's key.
     */
    private static final String PUSH_HOOK_NAME = "com.lorlerix.bitbucket.server.lorlerix-integration:lorlerix-push-hook";

    private static RepositoryHookService repositoryHookService;
    private static PermissionValidationService permissionValidationService;

    public static RepositoryHook getByKey(final Repository repository) {
        // the current user needs write access to the repository to see the hook
        try {
            // Any exception from the check, not only a permission failure, makes the method return
            // null.
            permissionValidationService.validateForRepository(repository, Permission.REPO_WRITE);
        } catch (Exception ex) {
            return null;
        }

        // Elevated to ADMIN so a user with write access but no admin access can still read the
        // hook state.
        return SecurityServiceManager.getSecurityService().withPermission(Permission.ADMIN, "getRepositoryHookByKey").call(new UncheckedOperation<RepositoryHook>() {
            @Override
            public RepositoryHook perform() {
                return repositoryHookService.getByKey(new RepositoryScope(repository), PUSH_HOOK_NAME);
            }
        });
    }

    public static void enable(Repository repository) {
        EnableRepositoryHookRequest.Builder builder = new EnableRepositoryHookRequest.Builder(new RepositoryScope(repository), PUSH_HOOK_NAME);
        // Not elevated, so the request runs with the current user's permissions.
        repositoryHookService.enable(builder.build());
    }

    public static void disable(Repository repository) {
        DisableRepositoryHookRequest.Builder builder = new DisableRepositoryHookRequest.Builder(new RepositoryScope(repository), PUSH_HOOK_NAME);
        repositoryHookService.disable(builder.build());
    }

    public static void disableHooks(List<ExtendedRepository> repositories) {
        // Hooks are disabled one at a time; an exception on one repository stops the loop and
        // leaves the later repositories unchanged.
        repositories.forEach(repository -> {
            disable(repository.getRepository());
        });
    }

    public static void enableHooks(List<ExtendedRepository> repositories) {
        repositories.forEach(repository -> {
            enable(repository.getRepository());
        });
    }

    /**
     * Gives false both when the hook is disabled and when it cannot be read, such as for a user
     * without write access or a hook that is not found.
     */
    public static boolean isLorleRixHookEnabled(Repository repository) {
        boolean enabled = false;
        RepositoryHook repositoryHook = getByKey(repository);
        if (repositoryHook != null && repositoryHook.isEnabled()) {
            enabled = true;
        }

        return enabled;
    }

    public void setRepositoryHookService(RepositoryHookService repositoryHookService) {
        this.repositoryHookService = repositoryHookService;
    }

    public void setPermissionValidationService(PermissionValidationService permissionValidationService) {
        this.permissionValidationService = permissionValidationService;
    }

    public static String getPushHookName() {
        return PUSH_HOOK_NAME;
    }
}
