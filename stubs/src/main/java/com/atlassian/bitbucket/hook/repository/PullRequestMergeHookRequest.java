// Stand-in for the Bitbucket Server host API, which no registry serves: only what the plug-in and the stand-in host call.
package com.atlassian.bitbucket.hook.repository;

import com.atlassian.bitbucket.pull.PullRequest;
import com.atlassian.bitbucket.repository.RefChange;

import java.util.Collection;

public class PullRequestMergeHookRequest extends RepositoryHookRequest {
    private final PullRequest pullRequest;

    public PullRequestMergeHookRequest(PullRequest pullRequest, Collection<RefChange> refChanges) {
        super(pullRequest.getToRef().getRepository(), StandardRepositoryHookTrigger.PULL_REQUEST_MERGE, refChanges);
        this.pullRequest = pullRequest;
    }

    public PullRequest getPullRequest() {
        return pullRequest;
    }
}
