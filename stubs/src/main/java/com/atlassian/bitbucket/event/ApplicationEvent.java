// Stand-in for the Bitbucket Server host API, which no registry serves: only what the plug-in and the stand-in host call.
package com.atlassian.bitbucket.event;

import com.atlassian.bitbucket.user.ApplicationUser;

public abstract class ApplicationEvent {
    private final ApplicationUser user;

    protected ApplicationEvent(ApplicationUser user) {
        this.user = user;
    }

    /** The user who caused the event. */
    public ApplicationUser getUser() {
        return user;
    }
}
