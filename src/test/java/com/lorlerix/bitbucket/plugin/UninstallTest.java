/*
 * Checks that uninstalling the plug-in undoes its setup: with PROJ integrated, both repository
 * hooks on and an alert stored, uninstallPlugin must send one uninstall_plugin event listing both
 * repositories, turn the hooks off, delete the alerts and integration rows, and clear or reset the
 * stored settings. The test builds its own HostFixture from setting pairs and closes it in
 * finally, so it shares no state with other test classes.
 */
package com.lorlerix.bitbucket.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import activeObject.IntegratedProjectService;
import activeObject.RepoVulInfoService;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import models.RepoVulnerabilityObject;
import models.SeverityType;

import org.junit.jupiter.api.Test;

/** Job 14: uninstalling the plug-in. */
class UninstallTest {

    @Test
    void uninstallClearsSettingsReportsAndTurnsOffIntegratedRepositories() throws Exception {
        // Seeds allProjects as true, so its reset to false after uninstalling shows a change.
        HostFixture fixture = new HostFixture("activationKey", "key", "allProjects", "true");
        try {
            IntegratedProjectService integrated = fixture.host.getPluginComponent(IntegratedProjectService.class);
            RepoVulInfoService alerts = fixture.host.getPluginComponent(RepoVulInfoService.class);
            int projectId = fixture.host.data.projectService.getByKey("PROJ").getId();
            integrated.add(projectId, false);
            fixture.host.setHookEnabled("PROJ", "backend", HostFixture.HOOK_KEY, true);
            fixture.host.setHookEnabled("PROJ", "frontend", HostFixture.HOOK_KEY, true);
            alerts.add(new RepoVulnerabilityObject("Project One/Backend", "<p>x</p>", "CVE-1", SeverityType.HIGH));
            // Enabling the hooks queued events; clearing them leaves only what the uninstall
            // sends.
            fixture.webhooks.clear();

            fixture.host.uninstallPlugin();
            JsonObject uninstall = fixture.webhook("uninstall_plugin");
            JsonArray removed = uninstall.getAsJsonArray("repositories_removed");
            // Repositories come backend then frontend, and unlike a removal from the configure
            // page the event carries no sender.
            assertEquals("backend", removed.get(0).getAsJsonObject().get("slug").getAsString());
            assertEquals("frontend", removed.get(1).getAsJsonObject().get("slug").getAsString());
            assertFalse(uninstall.has("sender"));
            assertTrue(fixture.webhooks.isEmpty());
            assertFalse(fixture.host.isHookEnabled("PROJ", "backend", HostFixture.HOOK_KEY));
            assertFalse(fixture.host.isHookEnabled("PROJ", "frontend", HostFixture.HOOK_KEY));
            assertEquals(0, alerts.findByRepoName("Project One/Backend").length);
            assertTrue(integrated.getAll().isEmpty());
            assertNull(fixture.settings.get("activationKey"));
            assertNull(fixture.settings.get("webhookUrl"));
            assertEquals("false", fixture.settings.get("allProjects"));
            assertEquals("false", fixture.settings.get("migrationRan"));
        } finally {
            fixture.close();
        }
    }
}
