/*
 * Pairs a Bitbucket project with its integration row, and passes the project's id, key and name
 * through to it. The row starts null and is filled in only through setIntegratedProject. Until
 * then the project counts as not integrated.
 */
package models;

import activeObject.IntegratedProject;

import com.atlassian.bitbucket.project.Project;

/**
 * A Bitbucket project with its integration row, null when the project is not integrated.
 */
public class ExtendedProject {

    private final Project project;
    private IntegratedProject integratedProject;

    public ExtendedProject(Project project) {
        this.project = project;
    }

    public Project getProject() {
        return project;
    }

    public Integer getId() {
        return project.getId();
    }

    public String getKey() {
        return project.getKey();
    }

    public String getName() {
        return project.getName();
    }

    public IntegratedProject getIntegratedProject() {
        return integratedProject;
    }

    public void setIntegratedProject(IntegratedProject integratedProject) {
        this.integratedProject = integratedProject;
    }

    /**
     * Returns false when there is no row, and also when the row's flag is null or false.
     * Boolean.TRUE.equals avoids unboxing a null flag.
     */
    public boolean areAllRepositoriesIncluded() {
        return integratedProject != null && Boolean.TRUE.equals(integratedProject.getAllRepositoriesIncluded());
    }
}
