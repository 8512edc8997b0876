// Stand-in for the Bitbucket Server host API, which no registry serves: only what the plug-in and the stand-in host call.
package com.atlassian.bitbucket.hook.repository;

/**
 * Only the enabled flag here; Bitbucket's hook also gives its details and scope.
 */
public class RepositoryHook {
    private final boolean enabled;

    public RepositoryHook(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
