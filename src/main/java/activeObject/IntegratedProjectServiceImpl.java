/*
 * Keeps integration records per project id in Active Objects, with every operation going through
 * get. add creates a row only when get finds none for that id, updateAllReposIncluded and delete
 * act only on the row get returns, and getAll indexes every row by its project id.
 */
package activeObject;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;

import net.java.ao.Query;

@Named
public class IntegratedProjectServiceImpl implements IntegratedProjectService {

    @ComponentImport
    private final ActiveObjects activeObjects;

    @Inject
    public IntegratedProjectServiceImpl(ActiveObjects activeObjects) {
        if (activeObjects == null) {
            throw new NullPointerException();
        }
        this.activeObjects = activeObjects;
    }

    @Override
    public IntegratedProject add(Integer projectId, Boolean allRepositoriesIncluded) {
        IntegratedProject result = null;
        IntegratedProject project = get(projectId);
        // Returns null rather than the existing record when the project is already integrated, so
        // a caller can tell a new insert from a duplicate.
        if (project == null) {
            result = activeObjects.create(IntegratedProject.class);
            result.setProjectId(projectId);
            result.setAllRepositoriesIncluded(allRepositoriesIncluded);
            result.save();
        }
        return result;
    }

    @Override
    public IntegratedProject updateAllReposIncluded(Integer projectId, Boolean allRepositoriesIncluded) {
        IntegratedProject result = null;
        IntegratedProject project = get(projectId);
        // Writes nothing and returns null when the project has no record; this method never
        // creates one.
        if (project != null) {
            result = project;
            result.setAllRepositoriesIncluded(allRepositoriesIncluded);
            result.save();
        }
        return result;
    }

    @Override
    public IntegratedProject get(Integer projectId) {
        IntegratedProject result = null;
        IntegratedProject[] integratedProjects = activeObjects.find(IntegratedProject.class, Query.select().where("PROJECT_ID = ?", projectId));
        if (integratedProjects != null && integratedProjects.length > 0) {
            // Only the first matching row is used; a project without a record gives null.
            result = integratedProjects[0];
        }
        return result;
    }

    @Override
    public Map<Integer, IntegratedProject> getAll() {
        IntegratedProject[] integratedProjectsArray = activeObjects.find(IntegratedProject.class);
        Map<Integer, IntegratedProject> integratedProjectsMap = new HashMap<>();
        if (integratedProjectsArray != null) {
            for (IntegratedProject integratedProject : integratedProjectsArray) {
                // If two rows share a project id, the later one in the array replaces the earlier
                // one in the map.
                integratedProjectsMap.put(integratedProject.getProjectId(), integratedProject);
            }
        }
        return integratedProjectsMap;
    }

    @Override
    public IntegratedProject delete(Integer projectId) {
        // Returns the deleted record, or null when nothing matched and nothing was deleted.
        IntegratedProject project = get(projectId);
        if (project != null) {
            activeObjects.delete(project);
        }
        return project;
    }
}
