/*
 * Drives the plug-in's configure, project and commit pages through one HostFixture shared by every
 * test. Each test posts form fields or JSON as a named user, or as null for a signed-out visitor,
 * then checks status codes, page text, stored settings and the webhook JSON the fixture captured.
 * The fixture is built once before all tests and closed after them, so projects, integrations and
 * hook states made by one test stay for the next. Turning a hook on queues a webhook event, so
 * tests clear fixture.webhooks to keep stray events from being read later.
 */
package com.lorlerix.bitbucket.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import activeObject.IntegratedProjectService;
import activeObject.RepoVulInfoService;

import com.google.gson.JsonObject;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.net.http.HttpResponse;
import java.util.Base64;

import models.ActivationType;
import models.MessageType;
import models.RepoVulnerabilityObject;
import models.SeverityType;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Jobs 2 to 8: the plug-in's pages, as the host serves them. */
class PluginPagesTest {
    private static HostFixture fixture;

    @BeforeAll
    static void start() throws Exception {
        fixture = new HostFixture();
    }

    @AfterAll
    static void stop() throws Exception {
        fixture.close();
    }

    /**
     * Maps a project key such as PROJ to the host's numeric id, which is what
     * IntegratedProjectService stores and looks up.
     */
    private static int projectId(String key) {
        return fixture.host.data.projectService.getByKey(key).getId();
    }

    /**
     * Integrates a project straight through the plug-in's service, without posting the configure
     * form.
     */
    private static void integrate(String key) {
        fixture.host.getPluginComponent(IntegratedProjectService.class).add(projectId(key), false);
    }

    @Test
    void configurePageListsProjectsForSignedInUserOnly() throws Exception {
        // Check boxes are named by project name plus Indicator: PROJ, named Project One, gives
        // Project OneIndicator, and the form posts the same names back.
        HttpResponse<String> page = fixture.get("/configure", "admin");
        assertEquals(200, page.statusCode());
        assertTrue(page.body().contains("name=\"Project OneIndicator\""));
        assertTrue(page.body().contains("name=\"OperationsIndicator\""));
        assertEquals(401, fixture.get("/configure", null).statusCode());
    }

    @Test
    void activationRefusesBlankMalformedAndWronglySignedKeys() throws Exception {
        // Signed with a secret the plug-in is not expected to accept, so after encoding the key is
        // well formed but fails the signature check.
        String jwt = Jwts.builder().claim("orgToken", "org").signWith(SignatureAlgorithm.HS256, "another-secret".getBytes()).compact();
        // the key format: Base64, reversed, every character shifted forward by 4
        String reversed = new StringBuilder(Base64.getEncoder().encodeToString(jwt.getBytes())).reverse().toString();
        // Worked example: a trailing = of Base64 padding, if present, comes first after the
        // reversal and, at code 61 plus 4, becomes A.
        StringBuilder wronglySigned = new StringBuilder();
        reversed.chars().forEach(c -> wronglySigned.append((char) (c + 4)));

        for (String key : new String[]{" ", "not a key", wronglySigned.toString()}) {
            HttpResponse<String> page = fixture.post("/configure", "admin", "checkActivateKey", "true", "activationKeyTextarea", key);
            assertEquals(403, page.statusCode());
            assertTrue(page.body().contains(ActivationType.INVALID.getMessage()));
            // A refused key leaves activationKey unset and webhookUrl at the fixture's own value.
            assertNull(fixture.settings.get("activationKey"));
            assertEquals(fixture.webhookUrl(), fixture.settings.get("webhookUrl"));
        }
    }

    @Test
    void projectSelectionAddsProjectsAndRemovesOneWithItsRepositories() throws Exception {
        IntegratedProjectService integrated = fixture.host.getPluginComponent(IntegratedProjectService.class);
        RepoVulInfoService alerts = fixture.host.getPluginComponent(RepoVulInfoService.class);
        fixture.get("/configure", "admin");
        // The post as alice is refused and must leave OPS unintegrated.
        assertEquals(403, fixture.post("/configure", "alice", "projects", "false", "OperationsIndicator", "true").statusCode());
        assertNull(integrated.get(projectId("OPS")));
        // The form lists every project that should be integrated; both boxes are checked here, so
        // both projects get rows.
        fixture.post("/configure", "admin", "projects", "false", "Project OneIndicator", "true", "OperationsIndicator", "true");
        assertTrue(integrated.get(projectId("PROJ")) != null && integrated.get(projectId("OPS")) != null);

        // Gives OPS a repository with the hook on and an alert stored under project name and
        // repository name, so the removal below has a hook to turn off and alerts to delete.
        fixture.host.setHookEnabled("OPS", "infra", HostFixture.HOOK_KEY, true);
        fixture.webhooks.clear();
        alerts.add(new RepoVulnerabilityObject("Operations/Infra", "<p>x</p>", "CVE-1", SeverityType.HIGH));

        fixture.get("/configure", "admin");
        // Posting with only PROJ checked drops OPS: one installation_repositories event naming
        // infra with admin as sender, hook off, alerts and integration row deleted, and a count of
        // 1 on the page.
        HttpResponse<String> page = fixture.post("/configure", "admin", "projects", "false", "Project OneIndicator", "true");
        JsonObject removed = fixture.webhook("installation_repositories");
        assertEquals("infra", removed.getAsJsonArray("repositories_removed").get(0).getAsJsonObject().get("slug").getAsString());
        assertEquals("admin", removed.getAsJsonObject("sender").get("name").getAsString());
        // Nothing is left once the removal event is read, so turning infra's hook off here must
        // add no event of its own.
        assertTrue(fixture.webhooks.isEmpty());
        assertFalse(fixture.host.isHookEnabled("OPS", "infra", HostFixture.HOOK_KEY));
        assertEquals(0, alerts.findByRepoName("Operations/Infra").length);
        assertNull(integrated.get(projectId("OPS")));
        assertTrue(page.body().contains(MessageType.SAVED.getMessage()));
        assertTrue(page.body().contains("1 projects removed from integration."));
    }

    @Test
    void projectPageListsRepositoriesWithHookStateOnlyForIntegratedProject() throws Exception {
        // Only an integrated project has a page; backend's hook is on and frontend's off, to show
        // both check box states.
        integrate("PROJ");
        fixture.host.setHookEnabled("PROJ", "backend", HostFixture.HOOK_KEY, true);
        fixture.host.setHookEnabled("PROJ", "frontend", HostFixture.HOOK_KEY, false);

        String page = fixture.get("/project/PROJ", "admin").body();
        assertTrue(page.contains("name=\"Project One/BackendIndicator\" value=\"true\" checked"));
        assertTrue(page.contains("name=\"Project One/FrontendIndicator\" value=\"true\">"));
        assertTrue(page.indexOf("Backend") < page.indexOf("Frontend"));
        // OPS is not integrated here and NONE does not exist; both give 404.
        assertEquals(404, fixture.get("/project/OPS", "admin").statusCode());
        assertEquals(404, fixture.get("/project/NONE", "admin").statusCode());
        // Turning the backend hook on queued an event, cleared so a later test does not read it.
        fixture.webhooks.clear();
    }

    @Test
    void repositorySelectionTurnsHooksOnAndRollsBackWhenWebhookFails() throws Exception {
        // A fresh project keeps this test's hook states apart from PROJ and OPS, which other tests
        // change.
        fixture.host.createProject("SEL", "Selection");
        fixture.host.createRepository("SEL", "api");
        fixture.host.createRepository("SEL", "web");
        integrate("SEL");
        fixture.webhooks.clear();

        assertEquals(403, fixture.post("/project/SEL", "alice", "repositories", "true").statusCode());
        assertFalse(fixture.host.isHookEnabled("SEL", "api", HostFixture.HOOK_KEY));
        fixture.post("/project/SEL", "admin", "repositories", "false", "Selection/ApiIndicator", "true");
        assertTrue(fixture.host.isHookEnabled("SEL", "api", HostFixture.HOOK_KEY));
        fixture.webhook("installation_repositories"); // the host's hook enabled event
        // The clone link uses the project key in lower case: SEL gives /scm/sel/api.git.
        JsonObject repository = fixture.webhook("installation_repositories").getAsJsonArray("repositories_added").get(0).getAsJsonObject();
        assertEquals("api", repository.get("slug").getAsString());
        assertEquals("SEL", repository.getAsJsonObject("project").get("key").getAsString());
        assertEquals("master", repository.getAsJsonObject("defaultBranch").get("displayId").getAsString());
        assertTrue(repository.getAsJsonObject("links").getAsJsonArray("clone").get(0).getAsJsonObject().get("href").getAsString().endsWith("/scm/sel/api.git"));

        // Makes the fixture's receiver answer 500, so the next selection's webhook fails.
        fixture.answer = 500;
        try {
            HttpResponse<String> page = fixture.post("/project/SEL", "admin", "repositories", "false",
                    "Selection/ApiIndicator", "true", "Selection/WebIndicator", "true");
            // On failure the page returns 500 with the FAILED message, web's hook is not left on
            // and api's earlier hook stays on.
            assertEquals(500, page.statusCode());
            assertTrue(page.body().contains(MessageType.FAILED.getMessage()));
            assertFalse(fixture.host.isHookEnabled("SEL", "web", HostFixture.HOOK_KEY));
            assertTrue(fixture.host.isHookEnabled("SEL", "api", HostFixture.HOOK_KEY));
        } finally {
            // Restores a working receiver and drops this test's events even when an assertion
            // fails, since the fixture is shared.
            fixture.answer = 200;
            fixture.webhooks.clear();
        }
    }

    @Test
    void commitSummaryIsStoredPerTypeAndShown() throws Exception {
        // The head of master in PROJ/frontend, so the commit exists.
        String commit = fixture.host.getLatestCommit("PROJ", "frontend", "master");
        String path = "/commit/PROJ/frontend/" + commit;
        // The path without a suffix and the one ending in /sast are stored apart, so each keeps
        // its own summary.
        assertEquals(200, fixture.postJson(path, "admin", "{\"summary\": \"<b>2 high</b>\"}").statusCode());
        assertEquals(200, fixture.postJson(path + "/sast", "admin", "{\"summary\": \"<i>none</i>\"}").statusCode());

        assertTrue(fixture.get(path, "admin").body().contains("<div id=\"summary\"><b>2 high</b></div>"));
        assertTrue(fixture.get(path + "/sast", "admin").body().contains("<i>none</i>"));
        // A requestType of getBuildStatusSummary returns the stored summary as JSON instead of a
        // page.
        HttpResponse<String> summary = fixture.postJson(path, "admin", "{\"requestType\": \"getBuildStatusSummary\"}");
        assertEquals("{\"summary\":\"<b>2 high</b>\"}", summary.body());
        // Any other requestType, or a body with neither summary nor requestType, gives 400.
        assertEquals(400, fixture.postJson(path, "admin", "{\"requestType\": \"other\"}").statusCode());
        assertEquals(400, fixture.postJson(path, "admin", "{}").statusCode());
        // A well-formed id the repository does not hold gives 404.
        assertEquals(404, fixture.get("/commit/PROJ/frontend/0000000000000000000000000000000000000001", "admin").statusCode());
        assertEquals(401, fixture.get(path, null).statusCode());
    }
}
