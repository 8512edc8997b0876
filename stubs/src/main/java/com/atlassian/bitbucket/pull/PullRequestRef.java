// Stand-in for the Bitbucket Server host API, which no registry serves: only what the plug-in and the stand-in host call.
package com.atlassian.bitbucket.pull;

import com.atlassian.bitbucket.repository.Branch;
import com.atlassian.bitbucket.repository.Repository;

public class PullRequestRef {
    private final Branch branch;
    private final Repository repository;

    public PullRequestRef(Branch branch, Repository repository) {
        this.branch = branch;
        this.repository = repository;
    }

    public String getId() {
        return branch.getId();
    }

    public String getDisplayId() {
        return branch.getDisplayId();
    }

    public String getLatestCommit() {
        return branch.getLatestCommit();
    }

    public Repository getRepository() {
        return repository;
    }
}
