// Stand-in for the Bitbucket Server host program, which no registry serves: an in-memory host on localhost that loads the
// plug-in from its descriptor and Spring context as Bitbucket does, serves its servlets under /plugins/servlet through Jetty,
// and takes the host's own actions (pushes, pull requests, projects, repositories, hook settings, uninstall).
package host;

import com.atlassian.bitbucket.event.project.ProjectCreatedEvent;
import com.atlassian.bitbucket.event.project.ProjectDeletedEvent;
import com.atlassian.bitbucket.event.pull.PullRequestEvent;
import com.atlassian.bitbucket.event.repository.RepositoryCreatedEvent;
import com.atlassian.bitbucket.event.repository.RepositoryDeletedEvent;
import com.atlassian.bitbucket.hook.repository.DisableRepositoryHookRequest;
import com.atlassian.bitbucket.hook.repository.EnableRepositoryHookRequest;
import com.atlassian.bitbucket.hook.repository.PostRepositoryHook;
import com.atlassian.bitbucket.hook.repository.PostRepositoryHookContext;
import com.atlassian.bitbucket.hook.repository.PullRequestMergeHookRequest;
import com.atlassian.bitbucket.hook.repository.RepositoryHookRequest;
import com.atlassian.bitbucket.hook.repository.StandardRepositoryHookTrigger;
import com.atlassian.bitbucket.permission.Permission;
import com.atlassian.bitbucket.project.Project;
import com.atlassian.bitbucket.pull.PullRequest;
import com.atlassian.bitbucket.pull.PullRequestAction;
import com.atlassian.bitbucket.pull.PullRequestRef;
import com.atlassian.bitbucket.pull.PullRequestState;
import com.atlassian.bitbucket.repository.Branch;
import com.atlassian.bitbucket.repository.RefChange;
import com.atlassian.bitbucket.repository.RefChangeType;
import com.atlassian.bitbucket.repository.Repository;
import com.atlassian.bitbucket.scope.RepositoryScope;
import com.atlassian.bitbucket.server.ApplicationPropertiesService;
import com.atlassian.bitbucket.user.ApplicationUser;
import com.atlassian.bitbucket.util.PageRequestImpl;
import com.atlassian.event.api.EventListener;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.event.events.PluginUninstallingEvent;
import com.atlassian.sal.api.component.ComponentLocator;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.context.support.GenericApplicationContext;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class BitbucketHost {
    private final HostSecurity security = new HostSecurity();
    private final HostEvents events = new HostEvents();
    public final HostData data = new HostData(security, events);
    private final HostPluginSettings pluginSettings = new HostPluginSettings();
    private final HostSoyRenderer soyRenderer = new HostSoyRenderer();
    private final Map<String, ApplicationUser> users = new LinkedHashMap<>();
    private final Map<Long, PullRequest> pullRequests = new ConcurrentHashMap<>();
    private final AtomicInteger ids = new AtomicInteger();
    private final Server server;
    private HostActiveObjects activeObjects;
    private ApplicationUser actor;

    /** The loaded plug-in: its key, context, repository hooks by complete key, servlets by url pattern. */
    private String pluginKey;
    private ClassPathXmlApplicationContext pluginContext;
    private final Map<String, PostRepositoryHook<RepositoryHookRequest>> hooks = new ConcurrentHashMap<>();
    private final Map<String, HttpServlet> servlets = new ConcurrentHashMap<>();

    /** Starts serving on localhost (port 0 takes a free one) with the users, projects and repositories of the seed. */
    public BitbucketHost(int port, InputStream seed) throws Exception {
        for (String line : new String(seed.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
            String[] words = line.trim().split("\\s+", 4);
            if (words[0].equals("user")) {
                users.put(words[1], new ApplicationUser(ids.incrementAndGet(), words[1], words[2], words[3]));
            } else if (words[0].equals("project")) {
                data.projects.put(words[1], new Project(ids.incrementAndGet(), words[1], line.trim().split("\\s+", 3)[2]));
            } else if (words[0].equals("repository")) {
                addRepository(words[1], words[2], words.length < 4 || !words[3].equals("empty"));
            } else if (words[0].equals("grant")) {
                security.grant(words[1], Permission.valueOf(words[2]), words.length < 4 ? "" : words[3]);
            }
        }
        actor = users.values().iterator().next();
        server = new Server(new InetSocketAddress("localhost", port));
        ServletContextHandler context = new ServletContextHandler();
        context.setContextPath("/plugins/servlet");
        context.addServlet(new ServletHolder(new PluginServlets()), "/*");
        server.setHandler(context);
        server.start();
        data.baseUrl = "http://localhost:" + server.getURI().getPort();
        // This locator serves only ApplicationPropertiesService, and every other type gives null,
        // unlike Bitbucket, which serves its other components through it too.
        ComponentLocator.setComponentLocator(type -> type == ApplicationPropertiesService.class ? (ApplicationPropertiesService) () -> URI.create(data.baseUrl) : null);
    }

    public String getBaseUrl() {
        return data.baseUrl;
    }

    public HostPluginSettings getPluginSettings() {
        return pluginSettings;
    }

    /** A component of the loaded plug-in's context. */
    public <T> T getPluginComponent(Class<T> type) {
        return pluginContext.getBean(type);
    }

    /** The user that the following host actions are taken as. */
    public void as(String userName) {
        actor = user(userName);
    }

    public ApplicationUser user(String userName) {
        ApplicationUser user = users.get(userName);
        if (user == null) {
            throw new IllegalArgumentException("No user " + userName);
        }
        return user;
    }

    public Repository repository(String projectKey, String slug) {
        Repository repository = data.getBySlug(projectKey, slug);
        if (repository == null) {
            throw new IllegalArgumentException("No repository " + projectKey + "/" + slug);
        }
        return repository;
    }

    /* ---------------- the plug-in's life ---------------- */

    /** Loads the plug-in from the descriptor and Spring context on the class path, as the admin who installs it. */
    public void installPlugin() throws Exception {
        Document descriptor;
        try (InputStream in = getClass().getResourceAsStream("/atlassian-plugin.xml")) {
            descriptor = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        }
        Element root = descriptor.getDocumentElement();
        pluginKey = root.getAttribute("key");
        if (activeObjects == null) {
            activeObjects = new HostActiveObjects(pluginKey);
        }
        List<Class<?>> entities = new ArrayList<>();
        for (Element entity : elements(root, "entity")) {
            entities.add(Class.forName(entity.getTextContent().trim()));
        }
        activeObjects.migrate(entities.toArray(new Class<?>[0]));
        for (Element webResource : elements(root, "web-resource")) {
            List<URL> soyFiles = new ArrayList<>();
            for (Element resource : elements(webResource, "resource")) {
                if (resource.getAttribute("type").equals("soy")) {
                    soyFiles.add(getClass().getResource(resource.getAttribute("location")));
                }
            }
            soyRenderer.addModule(pluginKey + ":" + webResource.getAttribute("key"), soyFiles);
        }

        GenericApplicationContext hostContext = new GenericApplicationContext();
        // Only these host components exist for the plug-in's Spring context to import. A component
        // import outside this list finds no bean when the context loads, where Bitbucket offers
        // many more.
        Map<String, Object> services = new HashMap<>();
        services.put("authenticationContext", security);
        services.put("securityService", security.securityService);
        services.put("permissionValidationService", security.permissionValidationService);
        services.put("projectService", data.projectService);
        services.put("repositoryService", data);
        services.put("refService", data);
        services.put("commitService", data);
        services.put("repositoryHookService", data);
        services.put("pluginSettingsFactory", pluginSettings);
        services.put("pluginEventManager", events);
        services.put("activeObjects", activeObjects);
        services.put("soyTemplateRenderer", soyRenderer);
        services.forEach(hostContext.getBeanFactory()::registerSingleton);
        hostContext.refresh();

        security.runAs(user("admin"), () -> {
            pluginContext = new ClassPathXmlApplicationContext(new String[]{"classpath*:META-INF/spring/*.xml"}, hostContext);
            for (String name : pluginContext.getBeanDefinitionNames()) {
                events.scan(pluginContext.getBean(name), EventListener.class);
            }
            for (Element hook : elements(root, "repository-hook")) {
                data.hookKeys.add(pluginKey + ":" + hook.getAttribute("key"));
                hooks.put(pluginKey + ":" + hook.getAttribute("key"), (PostRepositoryHook<RepositoryHookRequest>) createModule(hook));
            }
            for (Element servlet : elements(root, "servlet")) {
                // Only the first url-pattern of each servlet module is served, where Bitbucket
                // serves every pattern the module lists.
                servlets.put(elements(servlet, "url-pattern").get(0).getTextContent().trim(), (HttpServlet) createModule(servlet));
            }
            return null;
        });
    }

    private Object createModule(Element module) {
        try {
            return pluginContext.getAutowireCapableBeanFactory().createBean(Class.forName(module.getAttribute("class")));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Disables the plug-in: its modules and the listeners the host found on its components go, and its context closes.
     * Listeners that the plug-in registered itself stay until it unregisters them. Its data and settings stay. */
    public void stopPlugin() {
        servlets.clear();
        hooks.clear();
        data.hookKeys.clear();
        for (String name : pluginContext.getBeanDefinitionNames()) {
            events.unregister(pluginContext.getBean(name));
        }
        pluginContext.close();
    }

    /** Uninstalls the plug-in, enabled or disabled, telling it first, as the admin who uninstalls it. */
    public void uninstallPlugin() {
        Plugin plugin = () -> pluginKey;
        publish(new PluginUninstallingEvent(plugin));
        if (!hooks.isEmpty()) {
            stopPlugin();
        }
    }

    public void stop() throws Exception {
        if (!hooks.isEmpty()) {
            stopPlugin();
        }
        server.stop();
    }

    /* ---------------- the host's actions that reach the plug-in ---------------- */

    /** Pushes a new commit to the branch (a new branch starts there) and returns its id. */
    public String push(String projectKey, String slug, String branch, StandardRepositoryHookTrigger trigger) {
        Repository repository = repository(projectKey, slug);
        Map<String, String> repositoryBranches = data.branches.get(repository.getId());
        String from = repositoryBranches.getOrDefault(branch, "0000000000000000000000000000000000000000");
        String to = newCommit(repository, branch);
        RefChange change = new RefChange(new Branch(branch, to, false), from, to, from.startsWith("0000") ? RefChangeType.ADD : RefChangeType.UPDATE);
        postUpdate(new RepositoryHookRequest(repository, trigger, List.of(change)));
        return to;
    }

    public PullRequest openPullRequest(String projectKey, String slug, String fromBranch, String title) {
        Repository repository = repository(projectKey, slug);
        PullRequest pullRequest = new PullRequest(ids.incrementAndGet(), title, ref(repository, fromBranch),
                ref(repository, data.getDefaultBranch(repository).getDisplayId()));
        pullRequests.put(pullRequest.getId(), pullRequest);
        publish(new PullRequestEvent(actor, pullRequest, PullRequestAction.OPENED));
        return pullRequest;
    }

    /** Takes an action on a pull request; MERGED merges it into its target branch first. */
    public void pullRequestAction(long pullRequestId, PullRequestAction action) {
        PullRequest pullRequest = pullRequests.get(pullRequestId);
        if (pullRequest == null) {
            throw new IllegalArgumentException("No pull request " + pullRequestId);
        }
        if (action == PullRequestAction.MERGED) {
            Repository repository = pullRequest.getToRef().getRepository();
            String from = pullRequest.getToRef().getLatestCommit();
            String to = newCommit(repository, pullRequest.getToRef().getDisplayId());
            pullRequest.setState(PullRequestState.MERGED);
            // A merge here records one new commit on the target branch and merges no content. The
            // source branch and the pull request's refs keep the commits they had when the pull
            // request was opened.
            RefChange change = new RefChange(new Branch(pullRequest.getToRef().getDisplayId(), to, true), from, to, RefChangeType.UPDATE);
            postUpdate(new PullRequestMergeHookRequest(pullRequest, List.of(change)));
        } else if (action == PullRequestAction.DECLINED || action == PullRequestAction.REOPENED) {
            pullRequest.setState(action == PullRequestAction.DECLINED ? PullRequestState.DECLINED : PullRequestState.OPEN);
        }
        publish(new PullRequestEvent(actor, pullRequest, action));
    }

    public Repository createRepository(String projectKey, String slug) {
        Repository repository = addRepository(projectKey, slug, true);
        publish(new RepositoryCreatedEvent(actor, repository));
        return repository;
    }

    public void deleteRepository(String projectKey, String slug) {
        Repository repository = repository(projectKey, slug);
        synchronized (data) {
            data.repositories.remove(repository);
        }
        data.enabledHooks.values().forEach(ids -> ids.remove(repository.getId()));
        publish(new RepositoryDeletedEvent(actor, repository));
    }

    public Project createProject(String key, String name) {
        Project project = new Project(ids.incrementAndGet(), key, name);
        synchronized (data.projectService) {
            data.projects.put(key, project);
        }
        publish(new ProjectCreatedEvent(actor, project));
        return project;
    }

    /** Deletes a project that has no repositories left, as the host allows. */
    public void deleteProject(String key) {
        Project project = data.projectService.getByKey(key);
        if (project == null || data.findByProjectId(project.getId(), new PageRequestImpl(0, 1)).getValues().size() > 0) {
            throw new IllegalArgumentException("No project " + key + " without repositories");
        }
        synchronized (data.projectService) {
            data.projects.remove(key);
        }
        publish(new ProjectDeletedEvent(actor, project));
    }

    /** Turns a plug-in's repository hook on or off in the repository's settings. */
    public void setHookEnabled(String projectKey, String slug, String hookKey, boolean enabled) {
        RepositoryScope scope = new RepositoryScope(repository(projectKey, slug));
        act(() -> enabled ? data.enable(new EnableRepositoryHookRequest.Builder(scope, hookKey).build())
                : data.disable(new DisableRepositoryHookRequest.Builder(scope, hookKey).build()));
    }

    public boolean isHookEnabled(String projectKey, String slug, String hookKey) {
        return data.isEnabled(repository(projectKey, slug), hookKey);
    }

    public String getLatestCommit(String projectKey, String slug, String branch) {
        return data.branches.get(repository(projectKey, slug).getId()).get(branch);
    }

    private <T> T act(Supplier<T> action) {
        return security.runAs(actor, action);
    }

    /** Publishes the host's event as the acting user's. */
    private void publish(Object event) {
        act(() -> {
            events.publish(event);
            return null;
        });
    }

    /** Runs the enabled repository hooks after the change, as the host does. */
    private void postUpdate(RepositoryHookRequest request) {
        hooks.forEach((hookKey, hook) -> {
            if (data.isEnabled(request.getRepository(), hookKey)) {
                act(() -> {
                    // Hooks run in turn on the caller's thread, so push and merge return only
                    // after every enabled hook has finished, whereas Bitbucket runs post hooks
                    // asynchronously unless they ask otherwise.
                    hook.postUpdate(new PostRepositoryHookContext(), request);
                    return null;
                });
            }
        });
    }

    private PullRequestRef ref(Repository repository, String branch) {
        String latestCommit = data.branches.get(repository.getId()).get(branch);
        if (latestCommit == null) {
            throw new IllegalArgumentException("No branch " + branch + " in " + repository.getSlug());
        }
        return new PullRequestRef(new Branch(branch, latestCommit, false), repository);
    }

    private Repository addRepository(String projectKey, String slug, boolean withFirstCommit) {
        Project project = data.projects.get(projectKey);
        if (project == null || data.getBySlug(projectKey, slug) != null) {
            throw new IllegalArgumentException("No project " + projectKey + ", or " + slug + " is taken");
        }
        // The display name is the slug with its first letter upper-cased ("shop" gives "Shop"),
        // the reverse of Bitbucket, which derives the slug from the name given.
        Repository repository = new Repository(ids.incrementAndGet(), slug, slug.substring(0, 1).toUpperCase() + slug.substring(1), project);
        data.branches.put(repository.getId(), Collections.synchronizedMap(new LinkedHashMap<>()));
        data.commits.put(repository.getId(), ConcurrentHashMap.newKeySet());
        synchronized (data) {
            data.repositories.add(repository);
        }
        if (withFirstCommit) {
            newCommit(repository, "master");
        }
        return repository;
    }

    private String newCommit(Repository repository, String branch) {
        try {
            // Commit ids here are SHA-1 over the repository id and a counter, not over any commit
            // content, and no tree or file is stored. Each id is still 40 hex digits, the same
            // shape as a Git id.
            byte[] hash = MessageDigest.getInstance("SHA-1").digest((repository.getId() + "/" + ids.incrementAndGet()).getBytes(StandardCharsets.UTF_8));
            StringBuilder id = new StringBuilder();
            for (byte b : hash) {
                id.append(String.format("%02x", b));
            }
            data.commits.get(repository.getId()).add(id.toString());
            data.branches.get(repository.getId()).put(branch, id.toString());
            return id.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<Element> elements(Element parent, String tag) {
        NodeList nodes = parent.getElementsByTagName(tag);
        List<Element> result = new ArrayList<>();
        for (int i = 0; i < nodes.getLength(); i++) {
            result.add((Element) nodes.item(i));
        }
        return result;
    }

    /** Serves the plug-in's servlets by their url patterns, with the user named by HTTP Basic signed in (no password is checked). */
    private class PluginServlets extends HttpServlet {
        @Override
        protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
            String path = request.getPathInfo() == null ? "/" : request.getPathInfo();
            for (Map.Entry<String, HttpServlet> servlet : servlets.entrySet()) {
                String pattern = servlet.getKey();
                String prefix = pattern.endsWith("/*") ? pattern.substring(0, pattern.length() - 2) : pattern;
                if (path.equals(prefix) || pattern.endsWith("/*") && path.startsWith(prefix + "/")) {
                    String pathInfo = path.equals(prefix) ? null : path.substring(prefix.length());
                    HttpServletRequest pluginRequest = new HttpServletRequestWrapper(request) {
                        @Override
                        public String getServletPath() {
                            return prefix;
                        }

                        @Override
                        public String getPathInfo() {
                            return pathInfo;
                        }
                    };
                    security.runAs(signedIn(request), () -> {
                        try {
                            servlet.getValue().service(pluginRequest, response);
                        } catch (Exception e) {
                            throw new IllegalStateException(e);
                        }
                        return null;
                    });
                    return;
                }
            }
            response.sendError(404);
        }

        private ApplicationUser signedIn(HttpServletRequest request) {
            String authorization = request.getHeader("Authorization");
            if (authorization == null || !authorization.startsWith("Basic ")) {
                return null;
            }
            String credentials = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8);
            // A missing header or an unknown name gives no user, so the servlet runs anonymously.
            // Bitbucket would refuse such a request instead.
            return users.get(credentials.split(":", 2)[0]);
        }
    }

    /* ---------------- the start ---------------- */

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(System.getProperty("port", "7990"));
        BitbucketHost host = new BitbucketHost(port, BitbucketHost.class.getResourceAsStream("/host-seed.txt"));
        host.installPlugin();
        System.out.println("Bitbucket stand-in host at " + host.getBaseUrl() + ", signed in as a seed user by HTTP Basic (admin, any password):");
        System.out.println("  " + host.getBaseUrl() + "/plugins/servlet/lorlerix/configure");
        System.out.println("  " + host.getBaseUrl() + "/plugins/servlet/lorlerix/project/<projectKey>");
        System.out.println("  " + host.getBaseUrl() + "/plugins/servlet/lorlerix/commit/<projectKey>/<repoSlug>/<commitId>[/<type>]");
        System.out.println("Type 'help' for the host's actions.");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            if (!line.isBlank()) {
                try {
                    System.out.println(new HostConsole(host).run(line.trim().split("\\s+")));
                } catch (RuntimeException e) {
                    System.out.println("failed: " + e.getMessage());
                }
            }
        }
        host.server.join();
    }
}
