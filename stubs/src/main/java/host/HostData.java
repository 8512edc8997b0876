// Stand-in for the Bitbucket host's projects, repositories, branches, commits and hook settings, kept in memory.
package host;

import com.atlassian.bitbucket.commit.Commit;
import com.atlassian.bitbucket.commit.CommitRequest;
import com.atlassian.bitbucket.commit.CommitService;
import com.atlassian.bitbucket.event.hook.RepositoryHookDisabledEvent;
import com.atlassian.bitbucket.event.hook.RepositoryHookEnabledEvent;
import com.atlassian.bitbucket.hook.repository.DisableRepositoryHookRequest;
import com.atlassian.bitbucket.hook.repository.EnableRepositoryHookRequest;
import com.atlassian.bitbucket.hook.repository.RepositoryHook;
import com.atlassian.bitbucket.hook.repository.RepositoryHookKeyRequest;
import com.atlassian.bitbucket.hook.repository.RepositoryHookService;
import com.atlassian.bitbucket.project.Project;
import com.atlassian.bitbucket.project.ProjectService;
import com.atlassian.bitbucket.repository.Branch;
import com.atlassian.bitbucket.repository.NoDefaultBranchException;
import com.atlassian.bitbucket.repository.RefService;
import com.atlassian.bitbucket.repository.Repository;
import com.atlassian.bitbucket.repository.RepositoryCloneLinksRequest;
import com.atlassian.bitbucket.repository.RepositoryService;
import com.atlassian.bitbucket.scope.RepositoryScope;
import com.atlassian.bitbucket.scope.Scope;
import com.atlassian.bitbucket.util.NamedLink;
import com.atlassian.bitbucket.util.Page;
import com.atlassian.bitbucket.util.PageRequest;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public class HostData implements RepositoryService, RefService, CommitService, RepositoryHookService {
    final Map<String, Project> projects = new LinkedHashMap<>();
    final List<Repository> repositories = new ArrayList<>();
    /** Per repository id: branch name to its latest commit, the default branch first. */
    final Map<Integer, Map<String, String>> branches = new ConcurrentHashMap<>();
    final Map<Integer, Set<String>> commits = new ConcurrentHashMap<>();
    /** Repository ids with the hook of each hook key on. */
    final Map<String, Set<Integer>> enabledHooks = new ConcurrentHashMap<>();
    /** Hook keys of the installed plug-ins' repository-hook modules. */
    final Set<String> hookKeys = ConcurrentHashMap.newKeySet();

    private final HostSecurity security;
    private final HostEvents events;
    String baseUrl = "http://localhost:7990";

    HostData(HostSecurity security, HostEvents events) {
        this.security = security;
        this.events = events;
    }

    public final ProjectService projectService = new ProjectService() {
        @Override
        public synchronized Page<Project> findAll(PageRequest pageRequest) {
            return new Page<>(new ArrayList<>(projects.values()), pageRequest);
        }

        @Override
        public Project getByKey(String projectKey) {
            return projects.get(projectKey);
        }
    };

    /**
     * Every repository is returned whoever the current user is, here and in findByProjectId and
     * getBySlug, while the host's service returns only repositories the current user may see.
     */
    @Override
    public synchronized Page<Repository> findAll(PageRequest pageRequest) {
        return new Page<>(new ArrayList<>(repositories), pageRequest);
    }

    @Override
    public synchronized Page<Repository> findByProjectId(int projectId, PageRequest pageRequest) {
        return new Page<>(repositories.stream().filter(r -> r.getProject().getId() == projectId).collect(Collectors.toList()), pageRequest);
    }

    @Override
    public synchronized Repository getBySlug(String projectKey, String slug) {
        return repositories.stream()
                .filter(r -> r.getProject().getKey().equals(projectKey) && r.getSlug().equals(slug))
                .findFirst().orElse(null);
    }

    @Override
    public Set<NamedLink> getCloneLinks(RepositoryCloneLinksRequest request) {
        Repository repository = request.getRepository();
        String path = repository.getProject().getKey().toLowerCase() + "/" + repository.getSlug() + ".git";
        String user = request.getUser() == null ? "" : request.getUser().getSlug() + "@";
        Set<NamedLink> links = new LinkedHashSet<>();
        links.add(new NamedLink("http", baseUrl.replace("://", "://" + user) + "/scm/" + path));
        links.add(new NamedLink("ssh", "ssh://git@" + baseUrl.replaceAll("^.*://|:\\d+$", "") + ":7999/" + path));
        return links;
    }

    @Override
    public Branch getDefaultBranch(Repository repository) {
        Map<String, String> repositoryBranches = branches.get(repository.getId());
        if (repositoryBranches == null || repositoryBranches.isEmpty()) {
            throw new NoDefaultBranchException(repository.getSlug() + " has no default branch");
        }
        Map.Entry<String, String> first = repositoryBranches.entrySet().iterator().next();
        return new Branch(first.getKey(), first.getValue(), true);
    }

    /**
     * A commit that is not stored gives null here, unlike the host's CommitService, which throws
     * NoSuchCommitException for a commit it cannot find.
     */
    @Override
    public Commit getCommit(CommitRequest request) {
        Set<String> repositoryCommits = commits.get(request.getRepository().getId());
        return repositoryCommits != null && repositoryCommits.contains(request.getCommitId()) ? new Commit(request.getCommitId()) : null;
    }

    /**
     * Only a repository scope works here: any other scope fails the cast with ClassCastException,
     * while the host also keeps hook settings for a project scope.
     */
    @Override
    public RepositoryHook getByKey(Scope scope, String hookKey) {
        if (!hookKeys.contains(hookKey)) {
            return null;
        }
        return new RepositoryHook(isEnabled(((RepositoryScope) scope).getRepository(), hookKey));
    }

    public boolean isEnabled(Repository repository, String hookKey) {
        return enabledHooks.getOrDefault(hookKey, Set.of()).contains(repository.getId());
    }

    @Override
    public RepositoryHook enable(EnableRepositoryHookRequest request) {
        return setEnabled(request, true);
    }

    @Override
    public RepositoryHook disable(DisableRepositoryHookRequest request) {
        return setEnabled(request, false);
    }

    /** Changes the setting and, when it changed, publishes the event, as the host does. */
    private RepositoryHook setEnabled(RepositoryHookKeyRequest request, boolean enabled) {
        // No permission is checked here, whereas the host lets only users with admin permission on
        // the repository change a hook setting.
        if (!hookKeys.contains(request.getHookKey())) {
            throw new IllegalArgumentException("No repository hook " + request.getHookKey());
        }
        Set<Integer> enabledIds = enabledHooks.computeIfAbsent(request.getHookKey(), k -> ConcurrentHashMap.newKeySet());
        Integer repositoryId = ((RepositoryScope) request.getScope()).getRepository().getId();
        if (enabled ? enabledIds.add(repositoryId) : enabledIds.remove(repositoryId)) {
            events.publish(enabled
                    ? new RepositoryHookEnabledEvent(security.getCurrentUser(), request.getScope(), request.getHookKey())
                    : new RepositoryHookDisabledEvent(security.getCurrentUser(), request.getScope(), request.getHookKey()));
        }
        return new RepositoryHook(enabled);
    }
}
