// Stand-in for the Bitbucket Server host API, which no registry serves: only what the plug-in and the stand-in host call.
package com.atlassian.bitbucket.event.repository;

import com.atlassian.bitbucket.repository.Repository;
import com.atlassian.bitbucket.user.ApplicationUser;

public class RepositoryDeletedEvent extends RepositoryEvent {
    public RepositoryDeletedEvent(ApplicationUser user, Repository repository) {
        super(user, repository);
    }
}
