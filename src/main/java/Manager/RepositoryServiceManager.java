/*
 * Static helpers over the Bitbucket RepositoryService that page through repositories, mark and
 * filter those whose repository hook (from RepositoryHookServiceManager.getByKey) exists and is
 * enabled, build display and server-style names, and look repositories up by project key and slug.
 * Every static method reads the static repositoryService, which is filled only through the
 * instance setter, so the container must call setRepositoryService before any lookup. Clone-link
 * and path lookups run inside an escalated REPO_ADMIN context taken from SecurityServiceManager,
 * whose service has to be set the same way.
 */
package Manager;

import com.atlassian.bitbucket.hook.repository.RepositoryHook;
import com.atlassian.bitbucket.permission.Permission;
import com.atlassian.bitbucket.repository.Repository;
import com.atlassian.bitbucket.repository.RepositoryCloneLinksRequest;
import com.atlassian.bitbucket.repository.RepositoryService;
import com.atlassian.bitbucket.util.NamedLink;
import com.atlassian.bitbucket.util.Page;
import com.atlassian.bitbucket.util.PageRequest;
import com.atlassian.bitbucket.util.PageRequestImpl;
import com.atlassian.bitbucket.util.UncheckedOperation;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import models.ExtendedRepository;

public class RepositoryServiceManager {

    /**
     * Static, so the value set through any instance is shared by every static method of the class.
     */
    private static RepositoryService repositoryService;

    /**
     * Flags (false, false) return every repository of the project, with only the hook-enabled ones
     * marked checked.
     */
    public static List<ExtendedRepository> getAllProjectRepositories(Integer projectId) {
        return RepositoryServiceManager.getProjectRepositories(projectId, false, false);
    }

    /**
     * Flags (false, true) return only repositories whose hook is enabled, each marked checked.
     */
    public static List<ExtendedRepository> getIntegratedProjectRepositories(Integer projectId) {
        return RepositoryServiceManager.getProjectRepositories(projectId, false, true);
    }

    /**
     * Flags (true, true) stop at the first enabled hook, so the list holds zero or one entry and
     * later pages are never fetched.
     */
    public static boolean doesProjectHaveIntegratedRepos(Integer projectId) {
        List<ExtendedRepository> repos = RepositoryServiceManager.getProjectRepositories(projectId, true, true);
        return !repos.isEmpty();
    }

    public static List<ExtendedRepository> getIntegratedRepositories() {
        List<ExtendedRepository> result = new LinkedList<>();
        boolean isLastPage = false;
        // Pages start at offset 0 and hold up to 1000 repositories; each next request comes from
        // the returned page, and the loop ends after processing the page flagged last.
        PageRequest pageRequest = new PageRequestImpl(0, 1000);

        while (!isLastPage) {
            Page<Repository> repositoryPage = repositoryService.findAll(pageRequest);
            isLastPage = repositoryPage.getIsLastPage();
            pageRequest = repositoryPage.getNextPageRequest();
            // Unlike the project-scoped lookup, this scans repositories of all projects and keeps
            // only those with an enabled hook, each marked checked.
            for (Repository repository: repositoryPage.getValues()) {
                ExtendedRepository extendedRepository = new ExtendedRepository(repository);
                RepositoryHook repositoryHook = RepositoryHookServiceManager.getByKey(repository);
                if (repositoryHook != null && repositoryHook.isEnabled()) {
                    extendedRepository.setChecked(true);
                    result.add(extendedRepository);
                }
            }
        }
        return result;
    }

    public static Set<NamedLink> getCloneLinks(RepositoryCloneLinksRequest cloneLinksRequest) {
        // The description string reads the request's repository name, so the request must carry a
        // repository before the escalated call can start.
        return SecurityServiceManager.getSecurityService().withPermission(
                Permission.REPO_ADMIN, "Get clone links for repository " + cloneLinksRequest.getRepository().getName()).call(
                new UncheckedOperation<Set<NamedLink>>() {
                    @Override
                    public Set<NamedLink> perform() {
                        return repositoryService.getCloneLinks(cloneLinksRequest);
                    }
                }
        );
    }

    public static Repository getBySlug(String projectKey, String slug) {
        return repositoryService.getBySlug(projectKey, slug);
    }

    public static String getFullRepoName(Repository repository) {
        if (repository == null) {
            return null;
        }
        // Uses display names: project name My Project and repository name Web App give My
        // Project/Web App.
        return repository.getProject().getName() + "/" + repository.getName();
    }

    public static String getExtendFullRepoName(Repository repository, String projectName) {
        if (repository == null) {
            return null;
        }
        // The prefix is the caller's projectName instead of the repository's own project, and only
        // a null repository is checked.
        return projectName + "/" + repository.getName();
    }

    public static String getFullRepoNameForServer(Repository repository) {
        // Uses project key and slug and has no null check: key MP and slug web-app give
        // MP/web-app.
        return repository.getProject().getKey() + "/" + repository.getSlug();
    }

    public static Repository getRepoFromPath(String path) {
        // split is applied directly, so path must be non-null; only the array overload handles
        // null. Example: /MP/web-app splits into an empty first element, MP and web-app.
        String[] components = path.split("/");
        return getRepoFromPath(components);
    }

    public static Repository getRepoFromPath(String[] components) {
        // Fewer than three components returns null without a lookup; components[0] is ignored, [1]
        // is the project key and [2] the slug.
        if (components == null || components.length < 3) {
            return null;
        }
        // The lookup runs in an escalated REPO_ADMIN context rather than with the caller's own
        // permissions.
        return SecurityServiceManager.getSecurityService().withPermission(
                Permission.REPO_ADMIN, "Find Repository from path").call(
                new UncheckedOperation<Repository>() {
                    @Override
                    public Repository perform() {
                        return getBySlug(components[1], components[2]);
                    }
                }
        );
    }

    public RepositoryService getRepositoryService() {
        return repositoryService;
    }

    /**
     * Instance setter writing the shared static field; it must run before any static method here
     * is used.
     */
    public void setRepositoryService(RepositoryService repositoryService) {
        RepositoryServiceManager.repositoryService = repositoryService;
    }

    private static List<ExtendedRepository> getProjectRepositories(Integer projectId,
                                                                          boolean returnIfOneHookExists,
                                                                          boolean onlyIncludeIntegratedRepos) {
        List<ExtendedRepository> result = new LinkedList<>();
        boolean isLastPage = false;
        PageRequest pageRequest = new PageRequestImpl(0, 1000);

        // Each repository is wrapped and checked against its hook; the two flags decide which ones
        // are kept and whether the scan stops early.
        while (!isLastPage) {
            Page<Repository> repositoryPage = repositoryService.findByProjectId(projectId, pageRequest);
            isLastPage = repositoryPage.getIsLastPage();
            // Taken before iterating the values so the loop can advance; on the last page the
            // returned request is never used.
            pageRequest = repositoryPage.getNextPageRequest();
            for (Repository repository: repositoryPage.getValues()) {
                ExtendedRepository extendedRepository = new ExtendedRepository(repository);
                RepositoryHook repositoryHook = RepositoryHookServiceManager.getByKey(repository);
                if (repositoryHook != null && repositoryHook.isEnabled()) {
                    extendedRepository.setChecked(true);
                    result.add(extendedRepository);
                    if (returnIfOneHookExists) {
                        // Returning here skips the rest of the current page and every later page.
                        return result;
                    }
                } else {
                    // Repositories without an enabled hook are kept, unchecked, only when both
                    // flags are false.
                    if (!returnIfOneHookExists && !onlyIncludeIntegratedRepos) {
                        result.add(extendedRepository);
                    }
                }
            }
        }
        return result;
    }
}
