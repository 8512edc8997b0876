// Stand-in for the Bitbucket Server host API, which no registry serves: only what the plug-in and the stand-in host call.
package com.atlassian.bitbucket.scope;

import com.atlassian.bitbucket.repository.Repository;

public class RepositoryScope implements Scope {
    private final Repository repository;

    public RepositoryScope(Repository repository) {
        this.repository = repository;
    }

    public Repository getRepository() {
        return repository;
    }
}
