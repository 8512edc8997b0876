// Stand-in for the Bitbucket Server host API, which no registry serves: only what the plug-in and the stand-in host call.
package com.atlassian.bitbucket.hook.repository;

/**
 * Bitbucket has more triggers than these four, TAG_CREATE among them.
 */
public enum StandardRepositoryHookTrigger implements RepositoryHookTrigger {
    BRANCH_CREATE("branch-create"),
    FILE_EDIT("file-edit"),
    PULL_REQUEST_MERGE("pull-request-merge"),
    REPO_PUSH("repo-push");

    private final String id;

    StandardRepositoryHookTrigger(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
