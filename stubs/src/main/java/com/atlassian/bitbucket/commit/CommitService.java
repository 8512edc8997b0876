// Stand-in for the Bitbucket Server host API, which no registry serves: only what the plug-in and the stand-in host call.
package com.atlassian.bitbucket.commit;

/**
 * Bitbucket's getCommit throws NoSuchCommitException for a missing commit rather than returning
 * null.
 */
public interface CommitService {
    /** Null for a commit the repository does not hold. */
    Commit getCommit(CommitRequest request);
}
