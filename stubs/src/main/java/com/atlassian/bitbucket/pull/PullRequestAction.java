// Stand-in for the Bitbucket Server host API, which no registry serves: only what the plug-in and the stand-in host call.
package com.atlassian.bitbucket.pull;

public enum PullRequestAction {
    OPENED(0),
    UPDATED(1),
    RESCOPED(2),
    REOPENED(3),
    DECLINED(4),
    MERGED(5),
    COMMENTED(6),
    APPROVED(7),
    UNAPPROVED(8),
    REVIEWED(9);

    private final int id;

    PullRequestAction(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public static PullRequestAction fromId(int id) {
        for (PullRequestAction action : values()) {
            if (action.id == id) {
                return action;
            }
        }
        throw new IllegalArgumentException("No PullRequestAction with id " + id);
    }
}
