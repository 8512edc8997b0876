/*
 * Shares one fixture and one IntegratedProjectService across all tests, so each test uses its own
 * project keys to keep clear of the others' repositories. Tests drive the host directly through
 * pushes, pull request actions, hook switches, and creating and deleting. They then read webhooks
 * in the order they were sent. Most end with an empty-queue check that nothing extra was sent. The
 * alerts test uses RepoVulInfoService alone, with no host events.
 */
package com.lorlerix.bitbucket.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import activeObject.IntegratedProjectService;
import activeObject.RepoVulInfo;
import activeObject.RepoVulInfoService;

import com.atlassian.bitbucket.hook.repository.StandardRepositoryHookTrigger;
import com.atlassian.bitbucket.pull.PullRequestAction;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.stream.Collectors;

import models.RepoVulnerabilityObject;
import models.SeverityType;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Jobs 9 to 13 and 15: the host's actions and events, and the alerts component. */
class PluginEventsTest {
    private static HostFixture fixture;
    private static IntegratedProjectService integrated;

    @BeforeAll
    static void start() throws Exception {
        fixture = new HostFixture();
        integrated = fixture.host.getPluginComponent(IntegratedProjectService.class);
    }

    @AfterAll
    static void stop() throws Exception {
        fixture.close();
    }

    /** A new project with new repositories, the hook on in the first; no webhook left waiting. */
    private static int project(String key, String... slugs) {
        // The project name is set to the key itself.
        int projectId = fixture.host.createProject(key, key).getId();
        for (String slug : slugs) {
            fixture.host.createRepository(key, slug);
        }
        // Only the first slug gets the hook. The others stay off, which lets the tests compare a
        // hooked repository with one that has no hook.
        fixture.host.setHookEnabled(key, slugs[0], HostFixture.HOOK_KEY, true);
        fixture.webhooks.clear();
        return projectId;
    }

    @Test
    void pushAndFileEditSendRefsChangedOnlyWhereTheHookIsOn() {
        project("PUSH", "app", "lib");
        // Acting as alice puts her name in the actor and the clone link. The finally block
        // switches back to admin, which the other tests expect as their actor.
        fixture.host.as("alice");
        try {
            String commit = fixture.host.push("PUSH", "app", "master", StandardRepositoryHookTrigger.REPO_PUSH);
            JsonObject push = fixture.webhook("repo:refs_changed");
            assertEquals("repo:refs_changed", push.get("eventKey").getAsString());
            assertEquals("alice", push.getAsJsonObject("actor").get("name").getAsString());
            JsonObject repository = push.getAsJsonObject("repository");
            assertEquals("app", repository.get("slug").getAsString());
            // The pushed commit is expected both as the default branch's latest commit and as the
            // change's toHash.
            assertEquals(commit, repository.getAsJsonObject("defaultBranch").get("latestCommit").getAsString());
            assertTrue(repository.getAsJsonObject("links").getAsJsonArray("clone").get(0).getAsJsonObject()
                    .get("href").getAsString().contains("alice@localhost"));
            JsonObject change = push.getAsJsonArray("changes").get(0).getAsJsonObject();
            assertEquals("refs/heads/master", change.get("refId").getAsString());
            assertEquals(commit, change.get("toHash").getAsString());
            assertEquals("UPDATE", change.get("type").getAsString());

            // A file edit on the web counts like a push and sends refs_changed, which is read here
            // to keep the queue in step.
            fixture.host.push("PUSH", "app", "master", StandardRepositoryHookTrigger.FILE_EDIT);
            fixture.webhook("repo:refs_changed");
            // A branch creation in app sends nothing. A push to lib sends nothing because lib's
            // hook is off, so the queue must still be empty.
            fixture.host.push("PUSH", "app", "topic", StandardRepositoryHookTrigger.BRANCH_CREATE);
            fixture.host.push("PUSH", "lib", "master", StandardRepositoryHookTrigger.REPO_PUSH);
            assertTrue(fixture.webhooks.isEmpty());
        } finally {
            fixture.host.as("admin");
        }
    }

    @Test
    void pullRequestMergeSendsRefsChangedThenFulfilled() {
        project("MERGE", "app");
        // Creating the source branch sends no webhook, so the next one read is the opened event.
        fixture.host.push("MERGE", "app", "feature", StandardRepositoryHookTrigger.BRANCH_CREATE);
        long id = fixture.host.openPullRequest("MERGE", "app", "feature", "Add feature").getId();
        // The opened event is taken off the queue so the merge's webhooks come next.
        fixture.webhook("pullrequest:opened");

        fixture.host.pullRequestAction(id, PullRequestAction.MERGED);
        String merged = fixture.host.getLatestCommit("MERGE", "app", "master");
        // The merge must send refs_changed first, with toHash at master's new head. Reading it
        // before fulfilled also checks the order.
        assertEquals(merged, fixture.webhook("repo:refs_changed").getAsJsonArray("changes").get(0).getAsJsonObject().get("toHash").getAsString());
        JsonObject fulfilled = fixture.webhook("pullrequest:fulfilled");
        assertEquals(id, fulfilled.getAsJsonObject("pullRequest").get("id").getAsLong());
        assertEquals("MERGED", fulfilled.getAsJsonObject("pullRequest").get("state").getAsString());
        assertEquals("app", fulfilled.getAsJsonObject("repository").get("slug").getAsString());
        assertTrue(fixture.webhooks.isEmpty());
    }

    @Test
    void pullRequestActionsAreSentButMergedAndCommented() {
        project("PULL", "app", "other");
        // The pull request is in "other", whose hook is off, yet its events are expected, unlike
        // pushes to a repository without the hook.
        fixture.host.push("PULL", "other", "fix", StandardRepositoryHookTrigger.BRANCH_CREATE);
        long id = fixture.host.openPullRequest("PULL", "other", "fix", "Fix it").getId();
        JsonObject opened = fixture.webhook("pullrequest:opened");
        assertEquals("pullrequest:opened", opened.get("eventKey").getAsString());
        // No user was switched, so the actor is admin.
        assertEquals("admin", opened.getAsJsonObject("actor").get("name").getAsString());
        assertEquals("other", opened.getAsJsonObject("repository").get("slug").getAsString());
        assertEquals("fix", opened.getAsJsonObject("pullRequest").getAsJsonObject("fromRef").get("displayId").getAsString());
        assertEquals("master", opened.getAsJsonObject("pullRequest").getAsJsonObject("toRef").get("displayId").getAsString());

        // A comment sends no webhook.
        fixture.host.pullRequestAction(id, PullRequestAction.COMMENTED);
        assertTrue(fixture.webhooks.isEmpty());
        fixture.host.pullRequestAction(id, PullRequestAction.DECLINED);
        assertEquals("DECLINED", fixture.webhook("pullrequest:declined").getAsJsonObject("pullRequest").get("state").getAsString());
        // A MERGED action after the decline is expected to send no webhook.
        fixture.host.pullRequestAction(id, PullRequestAction.MERGED);
        assertTrue(fixture.webhooks.isEmpty());
    }

    @Test
    void hookTurnedOnOrOffInSettingsIsReportedAndOffClearsAllRepositories() {
        int projectId = project("HOOK", "app", "web");
        // Integrating the project with all repositories means switching a hook below changes that
        // flag.
        integrated.add(projectId, true);

        // Switching on web's hook sends repositories_added, naming admin as sender, and leaves the
        // all-repositories flag on.
        fixture.host.setHookEnabled("HOOK", "web", HostFixture.HOOK_KEY, true);
        JsonObject added = fixture.webhook("installation_repositories");
        assertEquals("web", added.getAsJsonArray("repositories_added").get(0).getAsJsonObject().get("slug").getAsString());
        assertEquals("admin", added.getAsJsonObject("sender").get("name").getAsString());
        assertTrue(integrated.get(projectId).getAllRepositoriesIncluded());

        // Switching the hook off sends repositories_removed and is expected to clear the project's
        // all-repositories flag.
        fixture.host.setHookEnabled("HOOK", "web", HostFixture.HOOK_KEY, false);
        assertEquals("web", fixture.webhook("installation_repositories").getAsJsonArray("repositories_removed")
                .get(0).getAsJsonObject().get("slug").getAsString());
        assertFalse(integrated.get(projectId).getAllRepositoriesIncluded());
    }

    @Test
    void repositoryCreatedInAllRepositoriesProjectGetsTheHookAndDeletedOneIsReported() {
        int projectId = project("REPO", "app");
        fixture.host.createRepository("REPO", "before");
        // Integration does not switch the hook on in a repository that already exists. Only
        // repositories created afterwards get it.
        integrated.add(projectId, true);
        assertFalse(fixture.host.isHookEnabled("REPO", "before", HostFixture.HOOK_KEY));

        // A repository created in an all-repositories project gets the hook, and that is reported
        // as an installation_repositories webhook.
        fixture.host.createRepository("REPO", "after");
        assertTrue(fixture.host.isHookEnabled("REPO", "after", HostFixture.HOOK_KEY));
        fixture.webhook("installation_repositories");

        RepoVulInfoService alerts = fixture.host.getPluginComponent(RepoVulInfoService.class);
        // This alert is keyed by "REPO/After". Deleting the repository is expected to remove it as
        // well as send repositories_removed.
        alerts.add(new RepoVulnerabilityObject("REPO/After", "<p>x</p>", "CVE-9", SeverityType.LOW));
        fixture.host.deleteRepository("REPO", "after");
        assertEquals(0, alerts.findByRepoName("REPO/After").length);
        assertEquals("after", fixture.webhook("installation_repositories").getAsJsonArray("repositories_removed")
                .get(0).getAsJsonObject().get("slug").getAsString());
    }

    @Test
    void projectCreatedWhileAllProjectsChosenIsIntegratedAndDeletedOneIsRemoved() {
        // allProjects is shared by every test in this class. The finally block sets it back to
        // "false" so projects made by later tests are not integrated on creation.
        fixture.settings.put("allProjects", "true");
        try {
            int projectId = fixture.host.createProject("ALL", "All").getId();
            assertNotNull(integrated.get(projectId));
            fixture.host.deleteProject("ALL");
            assertNull(integrated.get(projectId));
        } finally {
            fixture.settings.put("allProjects", "false");
        }
        // With allProjects "false", a new project gets no integration row.
        assertNull(integrated.get(fixture.host.createProject("SOME", "Some").getId()));
    }

    @Test
    void allRepositoriesChoiceKeepsTheHooksOfUncheckedRepositories() throws Exception {
        int projectId = project("KEEP", "app", "web");
        fixture.host.setHookEnabled("KEEP", "web", HostFixture.HOOK_KEY, true);
        // The project starts integrated without all repositories, while app and web already have
        // the hook on. The clear drops anything the extra hook switch sent.
        integrated.add(projectId, false);
        fixture.webhooks.clear();

        // Choosing all repositories through the project servlet sets the flag. Both hooks are
        // already on and stay on, and no webhook is expected.
        fixture.post("/project/KEEP", "admin", "repositories", "true");
        assertTrue(fixture.host.isHookEnabled("KEEP", "app", HostFixture.HOOK_KEY));
        assertTrue(fixture.host.isHookEnabled("KEEP", "web", HostFixture.HOOK_KEY));
        assertTrue(integrated.get(projectId).getAllRepositoriesIncluded());
        assertTrue(fixture.webhooks.isEmpty());
    }

    @Test
    void vulnerabilityAlertsAreUpsertedOrderedFoundAndDeleted() {
        RepoVulInfoService alerts = fixture.host.getPluginComponent(RepoVulInfoService.class);
        String repo = "Alerts/app";
        SeverityType[] added = {SeverityType.LICENSE, SeverityType.LOW, SeverityType.MEDIUM, SeverityType.HIGH,
            SeverityType.CRITICAL, SeverityType.IAC, SeverityType.CONFIG};
        for (SeverityType severity : added) {
            alerts.add(new RepoVulnerabilityObject(repo, "<p>" + severity + "</p>", "CVE-" + severity, severity));
        }
        alerts.add(new RepoVulnerabilityObject("Alerts/other", "<p>other</p>", "CVE-LOW", SeverityType.LOW));
        // Alerts were added in reverse severity order, yet they come back in the enum's declared
        // order. The other repository's alert is not included.
        assertEquals(List.of("CONFIG", "IAC", "CRITICAL", "HIGH", "MEDIUM", "LOW", "LICENSE"), severities(alerts, repo));

        // Adding an alert with the same repository and CVE is expected to update the existing row.
        // LOW becomes CRITICAL, and the count stays at 7.
        RepoVulInfo updated = alerts.add(new RepoVulnerabilityObject(repo, "<p>worse</p>", "CVE-LOW", SeverityType.CRITICAL));
        assertEquals(List.of("CONFIG", "IAC", "CRITICAL", "CRITICAL", "HIGH", "MEDIUM", "LICENSE"), severities(alerts, repo));
        assertEquals(7, alerts.findByRepoName(repo).length);
        RepoVulInfo found = alerts.findByRepoNameAndCve(repo, "CVE-LOW");
        assertEquals(updated.getID(), found.getID());
        assertEquals("<p>worse</p>", alerts.findByRepoNameAndId(repo, found.getID()).getVulnerability());
        // Lookup by id is also limited to the repository name, so the same id under another
        // repository finds nothing.
        assertNull(alerts.findByRepoNameAndId("Alerts/other", found.getID()));

        // deleteIssue returns the deleted row. A second delete of the same id returns null.
        assertEquals(found.getID(), alerts.deleteIssue(found.getID()).getID());
        assertNull(alerts.findByRepoNameAndCve(repo, "CVE-LOW"));
        assertNull(alerts.deleteIssue(found.getID()));
        // deleteIssues removes only this repository's alerts, so the other repository's alert is
        // still there.
        alerts.deleteIssues(repo);
        assertEquals(0, alerts.findByRepoName(repo).length);
        assertEquals(1, alerts.findByRepoName("Alerts/other").length);
    }

    private static List<String> severities(RepoVulInfoService alerts, String repo) {
        return alerts.findByRepoNameAndOrderedBySeverity(repo).stream().map(RepoVulInfo::getSeverity).collect(Collectors.toList());
    }
}
