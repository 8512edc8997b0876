// Stand-in for the host's authentication and permission services: sign-in is not rebuilt, a known user name is signed in.
package host;

import com.atlassian.bitbucket.auth.AuthenticationContext;
import com.atlassian.bitbucket.permission.PermissionValidationService;
import com.atlassian.bitbucket.user.ApplicationUser;
import com.atlassian.bitbucket.user.EscalatedSecurityContext;
import com.atlassian.bitbucket.user.SecurityService;
import com.atlassian.bitbucket.util.UncheckedOperation;

import java.util.function.Supplier;

public class HostSecurity implements AuthenticationContext {
    private final ThreadLocal<ApplicationUser> currentUser = new ThreadLocal<>();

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
            return operation.perform();
        }
    };

    /** Every signed-in user of the stand-in holds every permission; nobody else holds any. */
    public final PermissionValidationService permissionValidationService = (repository, permission) -> {
        if (!isAuthenticated()) {
            throw new IllegalStateException("Not signed in: " + permission + " on " + repository.getSlug() + " is refused");
        }
    };
}
