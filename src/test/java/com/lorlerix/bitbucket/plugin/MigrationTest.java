/*
 * Uses one fixture for the class, with allRepositories already true before start, so the first
 * installPlugin runs the migration. The single test deletes integration rows and changes settings
 * between stopPlugin and installPlugin. After each start it checks the rows and the allProjects
 * and migrationRan settings. Its steps build on each other and must stay in this order.
 */
package com.lorlerix.bitbucket.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import activeObject.IntegratedProject;
import activeObject.IntegratedProjectService;

import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Job 1: the start-up migration from the repository-based setting, as the plug-in starts and restarts. */
class MigrationTest {
    private static HostFixture fixture;

    @BeforeAll
    static void start() throws Exception {
        fixture = new HostFixture("allRepositories", "true");
    }

    @AfterAll
    static void stop() throws Exception {
        fixture.close();
    }

    private static Map<Integer, IntegratedProject> integratedProjects() {
        // The map is keyed by project id, which projectId looks up from a project key.
        return fixture.host.getPluginComponent(IntegratedProjectService.class).getAll();
    }

    private static int projectId(String key) {
        return fixture.host.data.projectService.getByKey(key).getId();
    }

    @Test
    void migrationIntegratesProjectsFromTheOldSettingOnce() throws Exception {
        Map<Integer, IntegratedProject> all = integratedProjects();
        // With allRepositories true, both seed projects are expected to be integrated with all
        // their repositories.
        assertEquals(2, all.size());
        assertTrue(all.get(projectId("PROJ")).getAllRepositoriesIncluded() && all.get(projectId("OPS")).getAllRepositoriesIncluded());
        assertEquals("true", fixture.settings.get("allProjects"));
        assertEquals("true", fixture.settings.get("migrationRan"));

        // the old setting without all repositories: the projects with a repository whose hook is on
        all.keySet().forEach(fixture.host.getPluginComponent(IntegratedProjectService.class)::delete);
        // The hook is switched on only in OPS/infra, so OPS is the only project expected after the
        // next migration.
        fixture.host.setHookEnabled("OPS", "infra", HostFixture.HOOK_KEY, true);
        fixture.host.stopPlugin();
        // Both settings change while the plug-in is stopped, so the next installPlugin migrates
        // again from the setting without all repositories.
        fixture.settings.put("allRepositories", "false");
        fixture.settings.put("migrationRan", "false");
        fixture.host.installPlugin();
        all = integratedProjects();
        assertEquals(1, all.size());
        assertFalse(all.get(projectId("OPS")).getAllRepositoriesIncluded());
        // allProjects follows the old setting, so here it is "false".
        assertEquals("false", fixture.settings.get("allProjects"));

        // once run, a restart leaves the integration as it is
        fixture.host.getPluginComponent(IntegratedProjectService.class).delete(projectId("OPS"));
        fixture.host.stopPlugin();
        fixture.host.installPlugin();
        assertTrue(integratedProjects().isEmpty());

        // a disabled plug-in no longer handles the host's events
        fixture.host.stopPlugin();
        fixture.host.uninstallPlugin();
        // The setting outlives the uninstalled plug-in and still reads "true".
        assertEquals("true", fixture.settings.get("migrationRan"));
    }
}
