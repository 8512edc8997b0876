// Stand-in for the Bitbucket Server host API, which no registry serves: only what the plug-in and the stand-in host call.
package com.atlassian.bitbucket.event.project;

import com.atlassian.bitbucket.project.Project;
import com.atlassian.bitbucket.user.ApplicationUser;

public class ProjectCreatedEvent extends ProjectEvent {
    public ProjectCreatedEvent(ApplicationUser user, Project project) {
        super(user, project);
    }
}
