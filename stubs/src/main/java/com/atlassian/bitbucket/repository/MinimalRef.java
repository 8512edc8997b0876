// Stand-in for the Bitbucket Server host API, which no registry serves: only what the plug-in and the stand-in host call.
package com.atlassian.bitbucket.repository;

public class MinimalRef {
    private final String id;
    private final String displayId;
    private final StandardRefType type;

    public MinimalRef(String id, String displayId, StandardRefType type) {
        this.id = id;
        this.displayId = displayId;
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public String getDisplayId() {
        return displayId;
    }

    public StandardRefType getType() {
        return type;
    }
}
