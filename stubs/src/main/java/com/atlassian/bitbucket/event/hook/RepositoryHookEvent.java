// Stand-in for the Bitbucket Server host API, which no registry serves: only what the plug-in and the stand-in host call.
package com.atlassian.bitbucket.event.hook;

import com.atlassian.bitbucket.event.ApplicationEvent;
import com.atlassian.bitbucket.scope.Scope;
import com.atlassian.bitbucket.user.ApplicationUser;

public abstract class RepositoryHookEvent extends ApplicationEvent {
    private final Scope scope;
    private final String repositoryHookKey;

    protected RepositoryHookEvent(ApplicationUser user, Scope scope, String repositoryHookKey) {
        super(user);
        this.scope = scope;
        this.repositoryHookKey = repositoryHookKey;
    }

    public Scope getScope() {
        return scope;
    }

    public String getRepositoryHookKey() {
        return repositoryHookKey;
    }
}
