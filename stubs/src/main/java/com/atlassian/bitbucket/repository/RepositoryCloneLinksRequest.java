// Stand-in for the Bitbucket Server host API, which no registry serves: only what the plug-in and the stand-in host call.
package com.atlassian.bitbucket.repository;

import com.atlassian.bitbucket.user.ApplicationUser;

public class RepositoryCloneLinksRequest {
    private final Repository repository;
    private final ApplicationUser user;

    private RepositoryCloneLinksRequest(Builder builder) {
        repository = builder.repository;
        user = builder.user;
    }

    public Repository getRepository() {
        return repository;
    }

    /** The user whose name goes into the links; null for none. */
    public ApplicationUser getUser() {
        return user;
    }

    /**
     * Bitbucket's builder also takes a protocol that chooses which links come back; this stub has
     * none.
     */
    public static class Builder {
        private Repository repository;
        private ApplicationUser user;

        public Builder repository(Repository repository) {
            this.repository = repository;
            return this;
        }

        public Builder user(ApplicationUser user) {
            this.user = user;
            return this;
        }

        public RepositoryCloneLinksRequest build() {
            return new RepositoryCloneLinksRequest(this);
        }
    }
}
