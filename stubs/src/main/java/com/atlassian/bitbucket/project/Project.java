// Stand-in for the Bitbucket Server host API, which no registry serves: only what the plug-in and the stand-in host call.
package com.atlassian.bitbucket.project;

public class Project {
    private final int id;
    private final String key;
    private final String name;

    public Project(int id, String key, String name) {
        this.id = id;
        this.key = key;
        this.name = name;
    }

    public Integer getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }
}
