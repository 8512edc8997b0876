// Stand-in for the host's authentication and permission services: sign-in is not rebuilt, a known user name is signed in,
// and the permissions are those the seed grants.
package host;

import com.atlassian.bitbucket.auth.AuthenticationContext;
import com.atlassian.bitbucket.permission.Permission;
import com.atlassian.bitbucket.permission.PermissionValidationService;
import com.atlassian.bitbucket.project.Project;
import com.atlassian.bitbucket.repository.Repository;
import com.atlassian.bitbucket.user.ApplicationUser;
import com.atlassian.bitbucket.user.EscalatedSecurityContext;
import com.atlassian.bitbucket.user.SecurityService;
import com.atlassian.bitbucket.util.UncheckedOperation;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/**
 * Keeps the signed-in user per thread and checks permissions against grants held per user name and
 * project key, where the empty key holds a global grant; repository grants are not kept, so
 * repository checks look only at global and project grants.
 */
public class HostSecurity implements AuthenticationContext {
    private final ThreadLocal<ApplicationUser> currentUser = new ThreadLocal<>();
    /** Per user name, per project key ("" for a global grant): the permission granted. */
    private final Map<String, Map<String, Permission>> grants = new ConcurrentHashMap<>();

    public void grant(String userName, Permission permission, String projectKey) {
        grants.computeIfAbsent(userName, name -> new ConcurrentHashMap<>()).put(projectKey, permission);
    }

    /** Runs the work with the user signed in on this thread; null for none. */
    public <T> T runAs(ApplicationUser user, Supplier<T> work) {
        ApplicationUser before = currentUser.get();
        currentUser.set(user);
        try {
            return work.get();
        } finally {
            currentUser.set(before);
        }
    }

    @Override
    public ApplicationUser getCurrentUser() {
        return currentUser.get();
    }

    @Override
    public boolean isAuthenticated() {
        return currentUser.get() != null;
    }

    /** Runs the operation with the permission granted. */
    public final SecurityService securityService = (permission, reason) -> new EscalatedSecurityContext() {
        @Override
        public <T> T call(UncheckedOperation<T> operation) {
            // Runs the operation without raising anyone's permission, unlike Bitbucket, where the
            // escalated context grants the permission for the call, so work run through it still
            // meets the grant checks below.
            return operation.perform();
        }
    };

    /** A global grant holds on every project, and a permission holds the ones before it in Permission's order. */
    private void validate(Permission permission, String projectKey, String target) {
        Map<String, Permission> held = isAuthenticated() ? grants.getOrDefault(getCurrentUser().getName(), Map.of()) : Map.of();
        for (String scope : new String[]{"", projectKey}) {
            Permission granted = scope == null ? null : held.get(scope);
            if (granted != null && granted.compareTo(permission) >= 0) {
                return;
            }
        }
        // Refusal throws IllegalStateException here, where Bitbucket throws
        // AuthorisationException.
        throw new IllegalStateException(permission + " on " + target + " is refused");
    }

    public final PermissionValidationService permissionValidationService = new PermissionValidationService() {
        @Override
        public void validateForGlobal(Permission permission) {
            validate(permission, null, "the host");
        }

        @Override
        public void validateForProject(Project project, Permission permission) {
            validate(permission, project.getKey(), project.getKey());
        }

        @Override
        public void validateForRepository(Repository repository, Permission permission) {
            validate(permission, repository.getProject().getKey(), repository.getSlug());
        }
    };
}
