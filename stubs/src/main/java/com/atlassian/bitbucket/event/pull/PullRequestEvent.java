// Stand-in for the Bitbucket Server host API, which no registry serves: only what the plug-in and the stand-in host call.
package com.atlassian.bitbucket.event.pull;

import com.atlassian.bitbucket.event.ApplicationEvent;
import com.atlassian.bitbucket.pull.PullRequest;
import com.atlassian.bitbucket.pull.PullRequestAction;
import com.atlassian.bitbucket.user.ApplicationUser;

public class PullRequestEvent extends ApplicationEvent {
    private final PullRequest pullRequest;
    private final PullRequestAction action;

    public PullRequestEvent(ApplicationUser user, PullRequest pullRequest, PullRequestAction action) {
        super(user);
        this.pullRequest = pullRequest;
        this.action = action;
    }

    public PullRequest getPullRequest() {
        return pullRequest;
    }

    public PullRequestAction getAction() {
        return action;
    }
}
