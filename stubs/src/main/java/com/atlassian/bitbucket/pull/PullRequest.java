// Stand-in for the Bitbucket Server host API, which no registry serves: only what the plug-in and the stand-in host call.
package com.atlassian.bitbucket.pull;

public class PullRequest {
    private final long id;
    private final String title;
    private final PullRequestRef fromRef;
    private final PullRequestRef toRef;
    private PullRequestState state = PullRequestState.OPEN;

    public PullRequest(long id, String title, PullRequestRef fromRef, PullRequestRef toRef) {
        this.id = id;
        this.title = title;
        this.fromRef = fromRef;
        this.toRef = toRef;
    }

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public PullRequestState getState() {
        return state;
    }

    /**
     * Bitbucket's pull request has no setter; in this stub the host changes the state in place.
     */
    public void setState(PullRequestState state) {
        this.state = state;
    }

    public PullRequestRef getFromRef() {
        return fromRef;
    }

    public PullRequestRef getToRef() {
        return toRef;
    }
}
