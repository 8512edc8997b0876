// Stand-in for the Bitbucket Server host API, which no registry serves: only what the plug-in and the stand-in host call.
package com.atlassian.bitbucket.repository;

public interface RefService {
    /** Throws NoDefaultBranchException for a repository that has no branch yet. */
    Branch getDefaultBranch(Repository repository);
}
