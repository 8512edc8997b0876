// Stand-in for the Bitbucket Server host API, which no registry serves: only what the plug-in and the stand-in host call.
package com.atlassian.bitbucket.event.hook;

import com.atlassian.bitbucket.scope.Scope;
import com.atlassian.bitbucket.user.ApplicationUser;

public class RepositoryHookEnabledEvent extends RepositoryHookEvent {
    public RepositoryHookEnabledEvent(ApplicationUser user, Scope scope, String repositoryHookKey) {
        super(user, scope, repositoryHookKey);
    }
}
