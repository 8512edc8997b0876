// Stand-in for the Bitbucket Server host API, which no registry serves: only what the plug-in and the stand-in host call.
package com.atlassian.bitbucket.hook.repository;

import com.atlassian.bitbucket.repository.RefChange;
import com.atlassian.bitbucket.repository.Repository;

import java.util.Collection;

public class RepositoryHookRequest {
    private final Repository repository;
    private final RepositoryHookTrigger trigger;
    private final Collection<RefChange> refChanges;

    public RepositoryHookRequest(Repository repository, RepositoryHookTrigger trigger, Collection<RefChange> refChanges) {
        this.repository = repository;
        this.trigger = trigger;
        this.refChanges = refChanges;
    }

    public Repository getRepository() {
        return repository;
    }

    public RepositoryHookTrigger getTrigger() {
        return trigger;
    }

    public Collection<RefChange> getRefChanges() {
        return refChanges;
    }
}
