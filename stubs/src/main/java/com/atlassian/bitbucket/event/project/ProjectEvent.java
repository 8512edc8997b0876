// Stand-in for the Bitbucket Server host API, which no registry serves: only what the plug-in and the stand-in host call.
package com.atlassian.bitbucket.event.project;

import com.atlassian.bitbucket.event.ApplicationEvent;
import com.atlassian.bitbucket.project.Project;
import com.atlassian.bitbucket.user.ApplicationUser;

public abstract class ProjectEvent extends ApplicationEvent {
    private final Project project;

    protected ProjectEvent(ApplicationUser user, Project project) {
        super(user);
        this.project = project;
    }

    public Project getProject() {
        return project;
    }
}
