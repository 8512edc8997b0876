/*
 * Looks up commits by repository and id, either directly or by parsing a slash-separated request
 * path. The commit service is a static field filled through an instance setter. Path lookups also
 * rely on RepositoryServiceManager to resolve the repository from the same path.
 */
package Manager;

import com.atlassian.bitbucket.commit.Commit;
import com.atlassian.bitbucket.commit.CommitRequest;
import com.atlassian.bitbucket.commit.CommitService;
import com.atlassian.bitbucket.permission.Permission;
import com.atlassian.bitbucket.repository.Repository;
import com.atlassian.bitbucket.util.UncheckedOperation;

public class CommitServiceManager {

    private static CommitService commitService;

    public static Commit getCommitFromRepoAndId(Repository repository, String commitId) {
        return commitService.getCommit(new CommitRequest.Builder(repository, commitId).build());
    }

    public static Commit getCommitFromPath(final String path) {
        final String[] components = path.split("/");
        Commit commit;
        // Fewer than four components means the path holds no commit id; for example, "a/b/c"
        // splits into three parts and gives null.
        if (components.length < 4) {
            commit = null;
        } else {
            final Repository repository = RepositoryServiceManager.getRepoFromPath(path);

            // the fourth path component holds the commit id
            commit = SecurityServiceManager.getSecurityService().withPermission(Permission.REPO_ADMIN, "Find commit from path").call(new UncheckedOperation<Commit>() {
                @Override
                public Commit perform() {
                    return getCommitFromRepoAndId(repository, components[3]);
                }
            });
        }

        return commit;
    }

    public static String getCommitTypeFromPath(String requestPath, String commitId) {
        if (requestPath == null) {
            return "";
        }

        String[] components = requestPath.split("/");
        // Returns the last path component as a suffix unless it is the commit id itself. For
        // "x/y/abc/diff" with id "abc" the result is "/diff", and for "x/y/abc" it is "". Because
        // split drops trailing empty parts, "x/abc/" also gives "".
        String commitType = components[components.length - 1];
        if (commitType.equals(commitId)) {
            commitType = "";
        } else {
            commitType = "/" + commitType;
        }

        return commitType;
    }

    public CommitService getCommitService() {
        return commitService;
    }

    public void setCommitService(CommitService commitService) {
        this.commitService = commitService;
    }
}
