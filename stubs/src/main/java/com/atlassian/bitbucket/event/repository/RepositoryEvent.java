// Stand-in for the Bitbucket Server host API, which no registry serves: only what the plug-in and the stand-in host call.
package com.atlassian.bitbucket.event.repository;

import com.atlassian.bitbucket.event.ApplicationEvent;
import com.atlassian.bitbucket.repository.Repository;
import com.atlassian.bitbucket.user.ApplicationUser;

public abstract class RepositoryEvent extends ApplicationEvent {
    private final Repository repository;

    protected RepositoryEvent(ApplicationUser user, Repository repository) {
        super(user);
        this.repository = repository;
    }

    public Repository getRepository() {
        return repository;
    }
}
