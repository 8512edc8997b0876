/*
 * Transactional contract for integration records keyed by project id; getAll returns them mapped
 * from project id to record.
 */
package activeObject;

import com.atlassian.activeobjects.tx.Transactional;

import java.util.Map;

@Transactional
public interface IntegratedProjectService {
    IntegratedProject add(Integer projectId, Boolean allRepositoriesIncluded);

    IntegratedProject updateAllReposIncluded(Integer projectId, Boolean allRepositoriesIncluded);

    IntegratedProject get(Integer projectId);

    Map<Integer, IntegratedProject> getAll();

    IntegratedProject delete(Integer projectId);
}
