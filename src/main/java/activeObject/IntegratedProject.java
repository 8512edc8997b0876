/*
 * Active Objects entity recording that a project is integrated and whether all its repositories
 * are included.
 */
package activeObject;

import net.java.ao.Entity;

public interface IntegratedProject extends Entity {

    Integer getProjectId();

    void setProjectId(Integer projectId);

    Boolean getAllRepositoriesIncluded();

    void setAllRepositoriesIncluded(Boolean allRepositoriesIncluded);
}
