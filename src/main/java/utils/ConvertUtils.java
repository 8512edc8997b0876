/*
 * Static mappers from Bitbucket API objects to the DTOs that Gson writes into webhook JSON. The
 * repository mapper makes a service call: it asks RepositoryServiceManager for the clone links
 * that a given user would see, and nests a ProjectDto and the default branch given by the caller.
 * Push changes and pull requests become RefDto values that differ only in which field stays null.
 * Enum values such as ref type, change type and pull request state are written by their toString
 * names.
 */
package utils;

import Manager.RepositoryServiceManager;

import com.atlassian.bitbucket.pull.PullRequest;
import com.atlassian.bitbucket.pull.PullRequestRef;
import com.atlassian.bitbucket.repository.RefChange;
import com.atlassian.bitbucket.repository.Repository;
import com.atlassian.bitbucket.repository.RepositoryCloneLinksRequest;
import com.atlassian.bitbucket.user.ApplicationUser;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import models.ActorDto;
import models.BranchDto;
import models.ChangeDto;
import models.LinkDto;
import models.ProjectDto;
import models.PullRequestDto;
import models.RefDto;
import models.RepositoryDto;

/**
 * Builds the parts of the webhook payloads, in the shape of Bitbucket Server's own webhooks.
 */
public class ConvertUtils {

    public static ActorDto convertToActorDto(ApplicationUser user) {
        // A null user gives a null actor. In JsonUtils this becomes a JSON null sender rather than
        // a missing one.
        if (user == null) {
            return null;
        }
        return new ActorDto(user.getId(), user.getName(), user.getSlug(), user.getDisplayName(), user.getEmailAddress());
    }

    public static RepositoryDto convertToRepositoryDto(Repository repository, BranchDto defaultBranch, ApplicationUser user) {
        // The links are requested for this user, so an HTTP clone link can include the user's
        // name. The push test expects "alice@localhost" in one.
        RepositoryCloneLinksRequest cloneLinksRequest = new RepositoryCloneLinksRequest.Builder().repository(repository).user(user).build();
        List<LinkDto> cloneLinks = RepositoryServiceManager.getCloneLinks(cloneLinksRequest).stream()
                .map(link -> new LinkDto(link.getName(), link.getHref()))
                .collect(Collectors.toList());
        ProjectDto project = new ProjectDto(repository.getProject().getId(), repository.getProject().getKey(), repository.getProject().getName());
        return new RepositoryDto(repository.getId(), repository.getSlug(), repository.getName(), project, defaultBranch,
                Collections.singletonMap("clone", cloneLinks));
    }

    public static List<ChangeDto> convertToChangesDto(Collection<RefChange> refChanges, Repository repository) {
        return refChanges.stream()
                .map(change -> new ChangeDto(
                        new RefDto(change.getRef().getId(), change.getRef().getDisplayId(), change.getRef().getType().toString(), null),
                        change.getRefId(), change.getFromHash(), change.getToHash(), change.getType().toString()))
                .collect(Collectors.toList());
    }

    public static PullRequestDto convertToPullRequestDto(PullRequest pullRequest) {
        // Pull request state is written by its enum name, such as OPEN, MERGED or DECLINED.
        return new PullRequestDto(pullRequest.getId(), pullRequest.getTitle(), pullRequest.getState().toString(),
                convertToRefDto(pullRequest.getFromRef()), convertToRefDto(pullRequest.getToRef()));
    }

    private static RefDto convertToRefDto(PullRequestRef ref) {
        // A pull request ref carries its latest commit, but its type is left null.
        return new RefDto(ref.getId(), ref.getDisplayId(), null, ref.getLatestCommit());
    }
}
