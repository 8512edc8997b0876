// Stand-in for the Bitbucket Server host API, which no registry serves: only what the plug-in and the stand-in host call.
package com.atlassian.bitbucket.repository;

import com.atlassian.bitbucket.project.Project;

public class Repository {
    private final int id;
    private final String slug;
    private final String name;
    private final Project project;

    public Repository(int id, String slug, String name, Project project) {
        this.id = id;
        this.slug = slug;
        this.name = name;
        this.project = project;
    }

    public Integer getId() {
        return id;
    }

    public String getSlug() {
        return slug;
    }

    public String getName() {
        return name;
    }

    public Project getProject() {
        return project;
    }
}
